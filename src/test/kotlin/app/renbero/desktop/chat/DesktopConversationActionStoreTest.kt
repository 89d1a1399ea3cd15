/*
 * Drives the action store with encoded actions between a local and a remote peer, and reads the
 * effect back by resolving one message through the store. One test covers who may edit, delete,
 * react and pin, and how deletion freezes a message. The other covers accept results, pending
 * actions per peer, reopening the store and a tampered journal.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent
import app.renbero.shared.chat.ChatActionKind
import app.renbero.shared.chat.chatActionTargetMessageId
import app.renbero.shared.lan.lanChatLogicalMessageId
import app.renbero.shared.lan.lanChatTransportMessageId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopConversationActionStoreTest {
    @TempDir lateinit var dir: Path

    private val keys = mutableMapOf<String, ByteArray>()
    private val secrets = object : DesktopSecretStore {
        // Each key name gets one random key for the whole test and callers get a copy, so a
        // reopened store can read what an earlier one wrote.
        override fun loadOrCreate(name: String, size: Int) = keys.getOrPut(name) { Random.nextBytes(size) }.copyOf()
    }
    private val local = Random.nextBytes(8)
    private val remote = Random.nextBytes(8)
    private val transportId = lanChatTransportMessageId(Random.nextBytes(8))
    private var clock = 1_000L

    /**
     * Builds an encoded action aimed at the logical id of target and addressed to the other peer.
     * clock++ gives each later action a larger timestamp, and for PIN_STATE the string is parsed
     * into one byte.
     */
    private fun action(actor: ByteArray, kind: ChatActionKind, payload: String = "", target: ByteArray = transportId) = ChatActionCodec.encode(
        ChatActionEvent(
            eventId = Random.nextBytes(16),
            targetMessageId = chatActionTargetMessageId(lanChatLogicalMessageId(target)!!),
            actorPeerId = actor,
            recipientPeerId = if (actor.contentEquals(local)) remote else local,
            timestampMs = clock++,
            kind = kind,
            payload = if (kind == ChatActionKind.PIN_STATE) byteArrayOf(payload.toByte()) else payload.encodeToByteArray(),
            signature = Random.nextBytes(64),
        ),
    )

    /**
     * Accepts an action in the conversation with remote, as seen by local; delivered defaults to
     * true.
     */
    private fun DesktopConversationActionStore.take(encoded: ByteArray, delivered: Boolean = true) =
        accept(encoded, remote, local, delivered)

    /**
     * Resolves a conversation of one message and returns that message as the actions leave it.
     */
    private fun DesktopConversationActionStore.view(message: DesktopChatMessage): DesktopChatMessage =
        resolve(mapOf(message.peerIdHex to listOf(message)), local).getValue(message.peerIdHex).single()

    private fun message(outgoing: Boolean, id: ByteArray, text: String = "исходный текст") = DesktopChatMessage(
        messageIdHex = id.toHex(), peerIdHex = remote.toHex(), outgoing = outgoing, timestampMs = 1,
        text = text, delivery = DesktopMessageDelivery.DELIVERED,
    )

    @Test
    fun editsDeletesReactionsAndPinsFollowWhoMayTakeThem() {
        DesktopConversationActionStore(dir, secrets).use { store ->
            // The sender keeps its message under the transport id.
            val mine = message(outgoing = true, id = transportId)
            // mine is outgoing, so local is its author.
            store.take(action(remote, ChatActionKind.EDIT_TEXT, "чужая правка"))
            assertEquals(mine, store.view(mine), "only the author may edit")
            store.take(action(local, ChatActionKind.EDIT_TEXT, "исправлено"))
            store.take(action(local, ChatActionKind.REACTION_SET, "👍"))
            store.take(action(remote, ChatActionKind.REACTION_SET, "❤"))
            store.take(action(remote, ChatActionKind.REACTION_SET, "👍"))
            // local never set ❤, so this removal changes nothing; local's 👍 and remote's 👍 give a
            // count of 2.
            store.take(action(local, ChatActionKind.REACTION_REMOVE, "❤"))
            // A peer who is not the author may still pin.
            store.take(action(remote, ChatActionKind.PIN_STATE, "1"))
            store.view(mine).let {
                assertEquals("исправлено", it.text)
                assertTrue(it.edited && it.pinned && !it.deletedForEveryone)
                // The later reaction of a peer replaces its earlier one; a removal must name the
                // actor's own value.
                assertEquals(mapOf("👍" to 2), it.reactionCounts)
            }
            // remote withdraws its own 👍, so the count drops from 2 to 1.
            store.take(action(remote, ChatActionKind.REACTION_REMOVE, "👍"))
            assertEquals(mapOf("👍" to 1), store.view(mine).reactionCounts)

            store.take(action(remote, ChatActionKind.DELETE_FOR_EVERYONE))
            assertFalse(store.view(mine).deletedForEveryone, "only the author may delete for everyone")
            store.take(action(local, ChatActionKind.DELETE_FOR_EVERYONE))
            // After deletion, edits and reactions are ignored, and the edited flag set earlier is
            // cleared.
            store.take(action(local, ChatActionKind.EDIT_TEXT, "после удаления"))
            store.take(action(remote, ChatActionKind.REACTION_SET, "😀"))
            store.view(mine).let {
                assertTrue(it.deletedForEveryone && !it.edited)
                assertEquals("", it.text)
                assertEquals(emptyMap(), it.reactionCounts)
            }

            // The receiver keeps the peer's message under the logical id, and the actions still
            // reach it; the peer is the author there.
            val theirsOther = lanChatTransportMessageId(Random.nextBytes(8))
            store.take(action(remote, ChatActionKind.EDIT_TEXT, "они исправили", target = theirsOther))
            // local is not the author of a received message, so its edit is dropped.
            store.take(action(local, ChatActionKind.EDIT_TEXT, "я не автор", target = theirsOther))
            // The receiver's copy is keyed by the logical id derived from the sender's transport
            // id, which is the id the actions name.
            assertEquals("они исправили", store.view(message(outgoing = false, id = lanChatLogicalMessageId(theirsOther)!!)).text)
        }
    }

    @Test
    fun acceptRefusesStrangersAndConflictsAndKeepsPendingActionsAcrossRestart() {
        val edit = action(local, ChatActionKind.EDIT_TEXT, "новый текст")
        val editId = ChatActionCodec.decode(edit)!!.eventId
        DesktopConversationActionStore(dir, secrets).use { store ->
            assertEquals(DesktopActionAcceptResult.ACCEPTED, store.take(edit, delivered = false))
            assertEquals(DesktopActionAcceptResult.DUPLICATE, store.take(edit, delivered = false))
            // Another event under the same id is a conflict.
            val forged = ChatActionCodec.encode(ChatActionCodec.decode(action(local, ChatActionKind.PIN_STATE, "1"))!!.copy(eventId = editId))
            assertEquals(DesktopActionAcceptResult.CONFLICT, store.take(forged))
            // An action between other peers, a malformed one and one naming the local peer twice are refused.
            val stranger = ChatActionCodec.encode(ChatActionCodec.decode(action(remote, ChatActionKind.PIN_STATE, "1"))!!.copy(actorPeerId = Random.nextBytes(8)))
            assertEquals(DesktopActionAcceptResult.REJECTED, store.take(stranger))
            // A 10-byte prefix does not decode.
            assertEquals(DesktopActionAcceptResult.REJECTED, store.take(edit.copyOf(10)))
            assertEquals(DesktopActionAcceptResult.REJECTED, store.accept(action(remote, ChatActionKind.PIN_STATE, "1"), local, local, true))
            // Only the local peer's undelivered actions to this peer are pending.
            store.take(action(remote, ChatActionKind.PIN_STATE, "1"), delivered = true)
            assertEquals(listOf(edit.toList()), store.pendingFor(remote, local).map(ByteArray::toList))
            // With the roles swapped, the call asks for remote's undelivered actions, and there
            // are none.
            assertEquals(emptyList(), store.pendingFor(local, remote))
        }
        DesktopConversationActionStore(dir, secrets).use { store ->
            assertEquals(listOf(edit.toList()), store.pendingFor(remote, local).map(ByteArray::toList))
            assertTrue(store.markDelivered(editId))
            // A second call finds nothing pending and returns false.
            assertFalse(store.markDelivered(editId))
            assertEquals(emptyList(), store.pendingFor(remote, local))
            // Marking the edit delivered keeps its effect after reopening.
            assertEquals("новый текст", store.view(message(outgoing = true, id = transportId)).text)
        }
        // A tampered journal is not read.
        val file = dir.resolve("actions.coaj")
        Files.write(file, Files.readAllBytes(file).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        // The changed journal is refused with SecurityException instead of being loaded.
        assertFailsWith<SecurityException> { DesktopConversationActionStore(dir, secrets) }
    }
}

/**
 * Two lowercase hex digits per byte, the form that messageIdHex and peerIdHex use in this test.
 */
private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
