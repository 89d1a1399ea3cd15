/*
 * Takes two paired loopback LAN runtimes through the whole life of one message. The sender sends
 * the text, edits it and later deletes it for everyone, and the receiver reacts to it; each step
 * is checked in the other side's latest snapshot. Every action waits on a condition over the
 * peer's conversation before the next one starts, so each action targets a message both sides
 * already hold.
 */
package app.renbero.desktop.chats

import app.renbero.desktop.chat.DesktopChatMessage
import app.renbero.desktop.lan.LanTestNode
import app.renbero.desktop.lan.await
import app.renbero.desktop.lan.pairOnLoopback
import app.renbero.shared.chat.ChatActionKind
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * The chat job as startJob joins it: two LAN runtimes, each with its own identity, conversation
 * store and action store, pair on 127.0.0.1; a text, its edit, a reaction and a delete for everyone
 * then show in the other side's snapshot. Keys come from the real Secret Service (D-Bus session).
 */
class ChatJobTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The list is handed to pairOnLoopback, and every node it holds after a test has its runtime
     * closed in closeRuntimes.
     */
    private val nodes = mutableListOf<LanTestNode>()

    @AfterTest
    fun closeRuntimes() = nodes.forEach { it.runtime.close() }

    /** The single message of the conversation with [peer], as the Chats section shows it. */
    private fun LanTestNode.message(peer: LanTestNode): DesktopChatMessage? = latest.conversations[peer.peerId]?.singleOrNull()

    @Test
    fun `a text, its edit, a reaction and a delete for everyone reach the other side`() {
        val (alice, bob) = pairOnLoopback(dir, nodes)

        assertTrue(bob.runtime.sendText(alice.peerId, "Привет"))
        await("the text at alice") { alice.message(bob)?.text == "Привет" }
        // Each side acts on the id its own timeline shows, as the Chats section does.
        val sentId = bob.message(alice)!!.messageIdHex
        val receivedId = alice.message(bob)!!.messageIdHex

        assertTrue(bob.runtime.createAndSendAction(alice.peerId, sentId, ChatActionKind.EDIT_TEXT, "Привет, Алиса".encodeToByteArray()))
        // edited must be set. Because message uses singleOrNull, this check also shows that the
        // edit changed the one existing message instead of adding a second.
        await("the edit at alice") { alice.message(bob)?.let { it.text == "Привет, Алиса" && it.edited } == true }

        assertTrue(alice.runtime.createAndSendAction(bob.peerId, receivedId, ChatActionKind.REACTION_SET, "👍".encodeToByteArray()))
        await("the reaction at bob") { bob.message(alice)?.reactionCounts == mapOf("👍" to 1) }
        // The side that reacted counts its own reaction as well.
        assertEquals(mapOf("👍" to 1), alice.message(bob)!!.reactionCounts)

        assertTrue(bob.runtime.createAndSendAction(alice.peerId, sentId, ChatActionKind.DELETE_FOR_EVERYONE, ByteArray(0)))
        await("the deletion at alice") { alice.message(bob)?.deletedForEveryone == true }
        val deleted = alice.message(bob)!!
        // A delete for everyone empties the text and drops the reaction the message carried.
        assertEquals("" to emptyMap(), deleted.text to deleted.reactionCounts)
        assertTrue(bob.message(alice)!!.deletedForEveryone)
    }
}
