/*
 * Starts two full LAN runtimes on loopback through pairOnLoopback and checks pairing end to end.
 * Both sides must show the same short authentication string, and nothing is sent or confirmed
 * before both agree on it. After mutual confirmation a text reaches alice and its delivery ack
 * returns to bob. A second test uses the encrypted trust store alone: it must reopen from disk,
 * bind a signing key to the peer's Noise fingerprint, and fail to open once its file is altered.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.chat.DesktopMessageDelivery
import app.renbero.desktop.file.LinuxSecretServiceStore
import app.renbero.shared.lan.lanChatLogicalMessageId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Two runtimes on this machine, each with its own identity and stores; keys come from the real
 * Secret Service, so this runs inside a D-Bus session with an unlocked keyring.
 */
class DesktopLanRuntimeTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The trust stores opened by the tests through this instance read the same keyring entries the
     * runtimes wrote.
     */
    private val secrets = LinuxSecretServiceStore()
    private val nodes = mutableListOf<LanTestNode>()

    @AfterTest
    fun closeRuntimes() = nodes.forEach { it.runtime.close() }

    @Test
    fun `two runtimes pair by SAS on both sides, then a text arrives and its ack comes back`() {
        val (alice, bob) = pairOnLoopback(dir, nodes) { alice, bob ->
            assertEquals(alice.peer(bob.peerId)!!.pairingSas, bob.peer(alice.peerId)!!.pairingSas)
            // Nothing is sent before both users confirmed the code.
            assertEquals(false, bob.runtime.sendText(alice.peerId, "слишком рано"))
            // Picks a code that is sure to differ from the real one, so confirm must return false.
            val wrongSas = if (alice.peer(bob.peerId)!!.pairingSas == "000000") "000001" else "000000"
            assertEquals(false, alice.runtime.confirm(bob.peerId, wrongSas))
        }

        assertTrue(bob.runtime.sendText(alice.peerId, "Привет по LAN"))
        // Delivery is asynchronous, so await polls the latest snapshot for up to 30 seconds.
        await("the text at alice") { alice.latest.conversations[bob.peerId].orEmpty().any { it.text == "Привет по LAN" } }
        await("the ack at bob") { bob.latest.conversations[alice.peerId].orEmpty().singleOrNull()?.delivery == DesktopMessageDelivery.DELIVERED }
        val sent = bob.latest.conversations.getValue(alice.peerId).single()
        val received = alice.latest.conversations.getValue(bob.peerId).single()
        // The same message seen from both ends: outgoing at bob, incoming at alice.
        assertTrue(sent.outgoing && !received.outgoing)
        // Both sides file the text under ids that name the same logical message.
        assertContentEquals(lanChatLogicalMessageId(sent.messageIdHex.hexToByteArray()), received.messageIdHex.hexToByteArray())

        // The confirmed pairing is kept for the next start.
        assertEquals(listOf(alice.peerId), DesktopLanTrustStore(bob.root.resolve("trust"), secrets).trustedPeerIds().toList())
        assertEquals(setOf(bob.peerId), alice.latest.trustedPeerIds)
    }

    @Test
    fun `trust store reopens, pins the Noise fingerprint and refuses a tampered file`() {
        // 16 hex digits for an 8-byte peer id. remember is given the uppercase form and later
        // lookups use lowercase, so ids match regardless of case.
        val peer = "0123456789abcdef"
        val fingerprint = "ab".repeat(32)
        val key = ByteArray(32) { it.toByte() }
        DesktopLanTrustStore(dir, secrets).remember(peer.uppercase(), fingerprint, key)
        val trust = DesktopLanTrustStore(dir, secrets)
        assertContentEquals(key, trust.trustedSigningKey(peer, fingerprint))
        // A peer presenting another Noise key gets no trusted signing key.
        assertNull(trust.trustedSigningKey(peer, "cd".repeat(32)))
        // A 4-digit peer id is refused.
        assertFailsWith<IllegalArgumentException> { trust.remember("0123", fingerprint, key) }

        val file = dir.resolve("lan-trust.colt")
        val sealed = Files.readAllBytes(file)
        // Adds 1 to the last byte of the sealed file, so opening the store must throw.
        Files.write(file, sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertFailsWith<Exception> { DesktopLanTrustStore(dir, secrets) }
        // Writing the original bytes back makes the store open again.
        Files.write(file, sealed)
        assertTrue(DesktopLanTrustStore(dir, secrets).forget(peer))
        assertEquals(emptySet(), DesktopLanTrustStore(dir, secrets).trustedPeerIds())
    }
}
