package app.renbero.desktop.lan

import app.renbero.desktop.chat.DesktopConversationActionStore
import app.renbero.desktop.chat.DesktopConversationStore
import app.renbero.desktop.chat.DesktopMessageDelivery
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferManifestStore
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
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir

/**
 * Two runtimes on this machine, each with its own identity and stores; keys come from the real
 * Secret Service, so this runs inside a D-Bus session with an unlocked keyring.
 */
class DesktopLanRuntimeTest {
    @TempDir
    lateinit var dir: Path

    private val secrets = LinuxSecretServiceStore()
    private val nodes = mutableListOf<Node>()

    private inner class Node(name: String) {
        val root: Path = dir.resolve(name)
        @Volatile
        var latest = DesktopLanRuntimeSnapshot()
        val runtime = DesktopLanRuntime(
            files = root.resolve("vault").let { DesktopFilePreparer(DesktopFileVault(it, 1L shl 24), DesktopTransferManifestStore(it, secrets)) },
            identityProvider = { DesktopLanIdentity.ephemeral() },
            trustStoreProvider = { DesktopLanTrustStore(root.resolve("trust"), secrets) },
            peopleStoreProvider = { DesktopPeopleStore(root.resolve("people"), secrets) },
            profileProvider = { DesktopLocalProfile(name, "Test") },
            conversationStore = DesktopConversationStore(root.resolve("chat"), secrets),
            actionStore = DesktopConversationActionStore(root.resolve("actions"), secrets),
            onSnapshot = { latest = it },
        ).also { nodes += this }
        val peerId: String get() = requireNotNull(latest.localPeerIdHex)

        fun peer(id: String) = latest.peers.firstOrNull { it.peerIdHex == id }

        /** The port the runtime's server actually bound. */
        fun port(): Int = DesktopLanRuntime::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(runtime).let { (it as DesktopLanServer).port }
    }

    @AfterTest
    fun closeRuntimes() = nodes.forEach { it.runtime.close() }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun `two runtimes pair by SAS on both sides, then a text arrives and its ack comes back`() {
        // Discovery stays on this machine; the peers are joined through the loopback dial.
        System.setProperty("renbero.lan.bindAddress", "127.0.0.1")
        val alice = Node("alice").apply { runtime.start() }
        val bob = Node("bob").apply { runtime.start() }
        await("both peer ids") { alice.latest.localPeerIdHex != null && bob.latest.localPeerIdHex != null }

        assertTrue(bob.runtime.connectFieldLoopback(alice.peerId, alice.port()))
        await("a session on both sides") { alice.peer(bob.peerId)?.pairingSas != null && bob.peer(alice.peerId)?.pairingSas != null }
        assertEquals(alice.peer(bob.peerId)!!.pairingSas, bob.peer(alice.peerId)!!.pairingSas)
        // Nothing is sent before both users confirmed the code.
        assertEquals(false, bob.runtime.sendText(alice.peerId, "слишком рано"))
        val wrongSas = if (alice.peer(bob.peerId)!!.pairingSas == "000000") "000001" else "000000"
        assertEquals(false, alice.runtime.confirm(bob.peerId, wrongSas))
        assertTrue(alice.runtime.confirm(bob.peerId))
        assertTrue(bob.runtime.confirm(alice.peerId))
        await("mutual authentication") { alice.peer(bob.peerId)?.authenticated == true && bob.peer(alice.peerId)?.authenticated == true }

        assertTrue(bob.runtime.sendText(alice.peerId, "Привет по LAN"))
        await("the text at alice") { alice.latest.conversations[bob.peerId].orEmpty().any { it.text == "Привет по LAN" } }
        await("the ack at bob") { bob.latest.conversations[alice.peerId].orEmpty().singleOrNull()?.delivery == DesktopMessageDelivery.DELIVERED }
        val sent = bob.latest.conversations.getValue(alice.peerId).single()
        val received = alice.latest.conversations.getValue(bob.peerId).single()
        assertTrue(sent.outgoing && !received.outgoing)
        // Both sides file the text under ids that name the same logical message.
        assertContentEquals(lanChatLogicalMessageId(sent.messageIdHex.hexToByteArray()), received.messageIdHex.hexToByteArray())

        // The confirmed pairing is kept for the next start.
        assertEquals(listOf(alice.peerId), DesktopLanTrustStore(bob.root.resolve("trust"), secrets).trustedPeerIds().toList())
        assertEquals(setOf(bob.peerId), alice.latest.trustedPeerIds)
    }

    @Test
    fun `trust store reopens, pins the Noise fingerprint and refuses a tampered file`() {
        val peer = "0123456789abcdef"
        val fingerprint = "ab".repeat(32)
        val key = ByteArray(32) { it.toByte() }
        DesktopLanTrustStore(dir, secrets).remember(peer.uppercase(), fingerprint, key)
        val trust = DesktopLanTrustStore(dir, secrets)
        assertContentEquals(key, trust.trustedSigningKey(peer, fingerprint))
        // A peer presenting another Noise key gets no trusted signing key.
        assertNull(trust.trustedSigningKey(peer, "cd".repeat(32)))
        assertFailsWith<IllegalArgumentException> { trust.remember("0123", fingerprint, key) }

        val file = dir.resolve("lan-trust.colt")
        val sealed = Files.readAllBytes(file)
        Files.write(file, sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertFailsWith<Exception> { DesktopLanTrustStore(dir, secrets) }
        Files.write(file, sealed)
        assertTrue(DesktopLanTrustStore(dir, secrets).forget(peer))
        assertEquals(emptySet(), DesktopLanTrustStore(dir, secrets).trustedPeerIds())
    }
}
