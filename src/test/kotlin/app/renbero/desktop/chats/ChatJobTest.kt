package app.renbero.desktop.chats

import app.renbero.desktop.chat.DesktopChatMessage
import app.renbero.desktop.chat.DesktopConversationActionStore
import app.renbero.desktop.chat.DesktopConversationStore
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferManifestStore
import app.renbero.desktop.file.LinuxSecretServiceStore
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.desktop.lan.DesktopLanServer
import app.renbero.desktop.lan.DesktopLanTrustStore
import app.renbero.desktop.lan.DesktopLocalProfile
import app.renbero.desktop.lan.DesktopPeopleStore
import app.renbero.shared.chat.ChatActionKind
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir

/**
 * The chat job as startJob joins it: two LAN runtimes, each with its own identity, conversation
 * store and action store, pair on 127.0.0.1; a text, its edit, a reaction and a delete for everyone
 * then show in the other side's snapshot. Keys come from the real Secret Service (D-Bus session).
 */
class ChatJobTest {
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

        fun port(): Int = DesktopLanRuntime::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(runtime).let { (it as DesktopLanServer).port }

        /** The single message of the conversation with [peer], as the Chats section shows it. */
        fun message(peer: Node): DesktopChatMessage? = latest.conversations[peer.peerId]?.singleOrNull()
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
    fun `a text, its edit, a reaction and a delete for everyone reach the other side`() {
        System.setProperty("renbero.lan.bindAddress", "127.0.0.1")
        val alice = Node("alice").apply { runtime.start() }
        val bob = Node("bob").apply { runtime.start() }
        await("both peer ids") { alice.latest.localPeerIdHex != null && bob.latest.localPeerIdHex != null }
        assertTrue(bob.runtime.connectFieldLoopback(alice.peerId, alice.port()))
        await("the code on both sides") {
            alice.latest.peers.any { it.pairingSas != null } && bob.latest.peers.any { it.pairingSas != null }
        }
        assertTrue(alice.runtime.confirm(bob.peerId) && bob.runtime.confirm(alice.peerId))
        await("mutual authentication") {
            alice.latest.peers.any { it.authenticated } && bob.latest.peers.any { it.authenticated }
        }

        assertTrue(bob.runtime.sendText(alice.peerId, "Привет"))
        await("the text at alice") { alice.message(bob)?.text == "Привет" }
        // Each side acts on the id its own timeline shows, as the Chats section does.
        val sentId = bob.message(alice)!!.messageIdHex
        val receivedId = alice.message(bob)!!.messageIdHex

        assertTrue(bob.runtime.createAndSendAction(alice.peerId, sentId, ChatActionKind.EDIT_TEXT, "Привет, Алиса".encodeToByteArray()))
        await("the edit at alice") { alice.message(bob)?.let { it.text == "Привет, Алиса" && it.edited } == true }

        assertTrue(alice.runtime.createAndSendAction(bob.peerId, receivedId, ChatActionKind.REACTION_SET, "👍".encodeToByteArray()))
        await("the reaction at bob") { bob.message(alice)?.reactionCounts == mapOf("👍" to 1) }
        assertEquals(mapOf("👍" to 1), alice.message(bob)!!.reactionCounts)

        assertTrue(bob.runtime.createAndSendAction(alice.peerId, sentId, ChatActionKind.DELETE_FOR_EVERYONE, ByteArray(0)))
        await("the deletion at alice") { alice.message(bob)?.deletedForEveryone == true }
        val deleted = alice.message(bob)!!
        assertEquals("" to emptyMap(), deleted.text to deleted.reactionCounts)
        assertTrue(bob.message(alice)!!.deletedForEveryone)
    }
}
