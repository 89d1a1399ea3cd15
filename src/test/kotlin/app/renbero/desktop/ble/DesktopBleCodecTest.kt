/*
 * Exercises the BLE wire layers from the bottom up: MTU frames, signed mesh packets and their
 * fragments, private envelopes in sealed boxes, courier acks, and the encrypted on-disk journal
 * and courier bag. Each round trip is paired with damaged inputs, such as a flipped bit, a missing
 * or extra byte, the wrong key or the wrong peer, and each of these must give null, Invalid or an
 * exception.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopBleCodecTest {
    @TempDir
    lateinit var dir: Path

    private val alice = DesktopLanIdentity.ephemeral()
    private val bob = DesktopLanIdentity.ephemeral()

    /**
     * Returns a copy with the lowest bit of one byte inverted, so each check damages exactly one
     * bit and leaves the original intact.
     */
    private fun ByteArray.flipped(index: Int) = copyOf().also { it[index] = (it[index].toInt() xor 1).toByte() }

    /**
     * Builds the trust record that the codecs check against: the peer id as lowercase hex, the
     * fingerprint and the signing key.
     */
    private fun trusted(identity: DesktopLanIdentity) =
        DesktopLanTrustedIdentity(identity.peerId.joinToString("") { "%02x".format(it) }, identity.fingerprint, identity.signingPublicKey)

    @Test
    fun `BLE frames split to the MTU reassemble per link and broken frames are refused`() {
        val packet = byteArrayOf(1) + Random.nextBytes(999)
        // A leading 1 plus 999 random bytes makes a 1000-byte packet, which at a 185-byte MTU
        // needs six frames.
        val frames = DesktopBleFrameCodec.split(packet, mtu = 185, frameId = 7)
        assertEquals(6, frames.size)
        val reassembler = DesktopBleFrameReassembler()
        // Frames 5 down to 1 arrive on link a out of order and are held until frame 0 comes.
        frames.drop(1).reversed().forEach { assertEquals(DesktopBleFrameIngress.Incomplete, reassembler.offer("a", it)) }
        // The last frame on another link does not complete this link's packet.
        assertEquals(DesktopBleFrameIngress.Incomplete, reassembler.offer("b", frames[0]))
        assertContentEquals(packet, assertIs<DesktopBleFrameIngress.Packet>(reassembler.offer("a", frames[0])).bytes)
        // A packet that fits one write travels without a frame header.
        val small = byteArrayOf(1) + Random.nextBytes(100)
        assertContentEquals(small, assertIs<DesktopBleFrameIngress.Packet>(reassembler.offer("a", DesktopBleFrameCodec.split(small, 185).single())).bytes)

        // On link c, a repeated frame is refused as Invalid, yet the next new frame is still
        // taken.
        assertEquals(DesktopBleFrameIngress.Incomplete, reassembler.offer("c", frames[1]))
        assertEquals(DesktopBleFrameIngress.Invalid, reassembler.offer("c", frames[1]))
        assertEquals(DesktopBleFrameIngress.Incomplete, reassembler.offer("c", frames[2]))
        val otherTotal = DesktopBleFrameCodec.split(byteArrayOf(1) + Random.nextBytes(400), 185, frameId = 7)
        // This frame has the same frame id 7 but comes from a 401-byte packet, so it clashes with
        // the set already open on link c.
        assertEquals(DesktopBleFrameIngress.Invalid, reassembler.offer("c", otherTotal[0]))
        assertEquals(DesktopBleFrameIngress.Invalid, reassembler.offer("c", frames[3].copyOf(DesktopBleFrameCodec.HEADER_SIZE)))
        // Changing the second byte makes decode itself return null, before any reassembler sees
        // the frame.
        assertNull(DesktopBleFrameCodec.decode(frames[3].also { it[1] = 2 }))
        reassembler.offer("c", frames[4])
        // Clearing a link drops its partial set. Link a finished its packets, so after this
        // nothing is pending.
        reassembler.clear("b")
        reassembler.clear("c")
        assertEquals(0, reassembler.pendingCount())
    }

    @Test
    fun `signed mesh packets verify only untouched and fragments reassemble across links`() {
        val raw = DesktopBleAnnounce.create(alice, "Алиса", "Ноутбук")
        val announce = assertNotNull(DesktopMeshPacketCodec.decode(raw))
        assertTrue(DesktopMeshPacketCodec.verify(announce, alice.signingPublicKey))
        assertContentEquals(alice.noisePublicKey(), assertNotNull(DesktopBleAnnounceIdentity.decode(announce.payload)).noiseStatic)
        // A relay may lower the TTL; any other change breaks the signature.
        assertTrue(DesktopMeshPacketCodec.verify(DesktopMeshPacketCodec.decode(DesktopMeshPacketCodec.encode(announce.copy(ttl = 1)))!!, alice.signingPublicKey))
        // With one bit flipped at offset 40, the packet still decodes but no longer verifies.
        assertFalse(DesktopMeshPacketCodec.verify(DesktopMeshPacketCodec.decode(raw.flipped(40))!!, alice.signingPublicKey))
        assertFalse(DesktopMeshPacketCodec.verify(announce, bob.signingPublicKey))
        assertNull(DesktopMeshPacketCodec.decode(raw.copyOf(raw.size - 1)))
        assertNull(DesktopMeshPacketCodec.decode(raw + 0))

        var now = 1_000L
        // The clock reads the mutable now, so the test can move time forward and expire fragment
        // sets.
        val reassembler = DesktopMeshFragmentReassembler(clock = { now })
        val sealed = DesktopMeshPacket(0x13, 3, now, alice.peerId, bob.peerId, Random.nextBytes(1000), null)
        val parts = DesktopMeshFragmentCodec.split(sealed)
        assertEquals(3, parts.size)
        assertEquals(DesktopMeshFragmentIngress.Incomplete, reassembler.offer("l1", parts[2]))
        // Fragments of one packet may come over different links, unlike BLE frames, and the result
        // names every link that contributed.
        assertEquals(DesktopMeshFragmentIngress.Incomplete, reassembler.offer("l2", parts[0]))
        val whole = assertIs<DesktopMeshFragmentIngress.Complete>(reassembler.offer("l1", parts[1]))
        assertEquals(0x13, whole.packet.type)
        assertContentEquals(sealed.payload, whole.packet.payload)
        assertEquals(setOf("l1", "l2"), whole.contributingLinks)

        // Completion removes the set, so fragment 0 starts a new one; sent again, the same
        // fragment is a duplicate and is Invalid.
        assertEquals(DesktopMeshFragmentIngress.Incomplete, reassembler.offer("l1", parts[0]))
        assertEquals(DesktopMeshFragmentIngress.Invalid, reassembler.offer("l1", parts[0]))
        assertEquals(DesktopMeshFragmentIngress.Invalid, reassembler.offer("l1", parts[1].copy(payload = parts[1].payload.copyOf(10))))
        // A fragment set left unfinished for longer than 30 s is forgotten.
        reassembler.offer("l1", parts[0])
        // 31 000 ms is past the 30 s limit, so the set holding fragment 0 is dropped, and
        // fragments 1 and 2 alone cannot complete it.
        now += 31_000
        assertEquals(DesktopMeshFragmentIngress.Incomplete, reassembler.offer("l1", parts[1]))
        assertEquals(DesktopMeshFragmentIngress.Incomplete, reassembler.offer("l1", parts[2]))
    }

    @Test
    fun `private envelopes, sealed boxes and courier acks open only intact and for the right peer`() {
        val now = System.currentTimeMillis()
        val messageId = Random.nextBytes(8)
        val raw = DesktopPrivateEnvelopeCodec.create(alice, now, DesktopPrivateMessageType.CHAT, messageId, "привет".encodeToByteArray())
        val envelope = assertNotNull(DesktopPrivateEnvelopeCodec.decode(raw))
        assertEquals("привет", envelope.body.decodeToString())
        // accepts needs the signer to be the trusted identity, alice's noise key and a timestamp
        // near now.
        assertTrue(DesktopPrivateEnvelopeCodec.accepts(envelope, trusted(alice), alice.noisePublicKey(), now))
        assertFalse(DesktopPrivateEnvelopeCodec.accepts(envelope, trusted(bob), alice.noisePublicKey(), now))
        // The same envelope checked 25 hours later is refused, so the time window is shorter than
        // that.
        assertFalse(DesktopPrivateEnvelopeCodec.accepts(envelope, trusted(alice), alice.noisePublicKey(), now + 25 * 3_600_000L))
        // A bit flipped 70 bytes from the end, or a missing last byte, makes decode return null.
        assertNull(DesktopPrivateEnvelopeCodec.decode(raw.flipped(raw.size - 70)))
        assertNull(DesktopPrivateEnvelopeCodec.decode(raw.copyOf(raw.size - 1)))

        // Only the recipient's noise private key opens the box; a wrong key, a flipped last bit or
        // a box cut to 47 bytes gives null.
        val box = DesktopSealedBox.seal(bob.noisePublicKey(), raw)
        assertContentEquals(raw, DesktopSealedBox.open(bob.noisePrivateKey(), box))
        assertNull(DesktopSealedBox.open(alice.noisePrivateKey(), box))
        assertNull(DesktopSealedBox.open(bob.noisePrivateKey(), box.flipped(box.size - 1)))
        assertNull(DesktopSealedBox.open(bob.noisePrivateKey(), box.copyOf(47)))

        val ack = DesktopSealedBox.seal(bob.noisePublicKey(), DesktopPrivateEnvelopeCodec.create(alice, now, DesktopPrivateMessageType.DELIVERY_ACK, messageId))
        // The ack is a DELIVERY_ACK envelope from alice sealed to bob. open returns it only when
        // the signer matches the trusted peer and the envelope is an ack, not a chat message.
        assertContentEquals(messageId, assertNotNull(DesktopCourierAckCodec.open(ack, bob.noisePrivateKey(), trusted(alice), now)).messageId)
        assertNull(DesktopCourierAckCodec.open(ack, bob.noisePrivateKey(), trusted(bob), now))
        assertNull(DesktopCourierAckCodec.open(box, bob.noisePrivateKey(), trusted(alice), now))
    }

    @Test
    fun `delivery journal and courier bag survive a restart and refuse a tampered file`() {
        val secrets = object : DesktopSecretStore {
            // Keys depend only on the length of the name, so every reopened store here gets the
            // same key.
            override fun loadOrCreate(name: String, size: Int) = ByteArray(size) { name.length.toByte() }
        }
        val sealedMail = DesktopMeshPacketCodec.encode(DesktopMeshPacket(0x13, 3, 5, alice.peerId, bob.peerId, Random.nextBytes(100), null))
        val pending = DesktopBleDeliveryRecord(DesktopBleDeliveryKind.PENDING, bob.peerId, Random.nextBytes(8), 5, listOf(sealedMail), DesktopBleDeliveryPurpose.TRUST_CONTROL)
        val accepted = DesktopBleDeliveryRecord(DesktopBleDeliveryKind.ACCEPTED, bob.peerId, Random.nextBytes(8), 6)
        DesktopBleDeliveryJournal(dir, secrets).apply { assertTrue(put(pending) && put(accepted)) }
        // A second instance over the same directory must read both records back from disk.
        val reopened = DesktopBleDeliveryJournal(dir, secrets)
        val restored = reopened.snapshot(DesktopBleDeliveryKind.PENDING).single()
        assertEquals(pending.key, restored.key)
        assertEquals(DesktopBleDeliveryPurpose.TRUST_CONTROL, restored.purpose)
        assertContentEquals(sealedMail, restored.packets.single())
        assertTrue(reopened.remove(DesktopBleDeliveryKind.PENDING, bob.peerId, pending.messageId))
        assertEquals(listOf(accepted.key), DesktopBleDeliveryJournal(dir, secrets).run { snapshot(DesktopBleDeliveryKind.PENDING) + snapshot(DesktopBleDeliveryKind.ACCEPTED) }.map { it.key })

        val entry = DesktopCourierEntry(Random.nextBytes(8), bob.peerId, 7, sealedMail)
        DesktopCourierStore(dir, secrets).apply { assertTrue(put(entry)) }
        val bag = DesktopCourierStore(dir, secrets)
        // Storing the same message id and destination with other packet bytes is refused, and the
        // first copy stays.
        assertFalse(bag.put(entry.copy(rawPacket = byteArrayOf(1))))
        assertContentEquals(sealedMail, bag.entries().single().rawPacket)
        assertTrue(bag.remove(entry.messageId, entry.destinationId))
        assertEquals(0, DesktopCourierStore(dir, secrets).size())

        // Flips one bit at offset 20 in every file both stores wrote; after that, both
        // constructors must throw instead of loading.
        Files.list(dir).use { files -> files.toList() }.forEach { Files.write(it, Files.readAllBytes(it).flipped(20)) }
        assertFailsWith<Exception> { DesktopBleDeliveryJournal(dir, secrets) }
        assertFailsWith<Exception> { DesktopCourierStore(dir, secrets) }
    }
}
