/*
 * Keeps a journal of chat action events (edits, deletes, reactions, pins) in memory and in one
 * encrypted file, and applies them to chat messages to show each message's current state. Every
 * change first updates the in-memory map and then rewrites the whole file through
 * persistOrRollback, which puts the previous entry back if writing fails, so memory matches the
 * last file written. Each save encodes all records, encrypts them with ChaCha20-Poly1305 under a
 * fresh nonce and replaces the file through a temp file; the constructor reads that file back and
 * authenticates it. All public methods except close synchronize on the instance.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent
import app.renbero.shared.chat.ChatActionKind
import app.renbero.shared.chat.chatActionLogicalMessageId
import app.renbero.shared.lan.lanChatLogicalMessageId

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Construction loads or creates the key and, when the journal file exists, decrypts and loads it;
 * a malformed or tampered file makes construction throw rather than start empty.
 */
class DesktopConversationActionStore(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) : Closeable {
    /**
     * Fails fast on a key of any other length, since crypt uses these bytes directly as the cipher
     * key.
     */
    private val key = secretStore.loadOrCreate(KEY_NAME, KEY_BYTES).also { require(it.size == KEY_BYTES) }
    /**
     * Keyed by the lowercase hex of each event id; insertion order is kept, so the file lists
     * records in the order they were accepted.
     */
    private val actions = linkedMapOf<String, StoredDesktopAction>()

    init {
        Files.createDirectories(root)
        if (Files.exists(target())) actions.putAll(readJournal())
    }

    /**
     * Returns REJECTED for undecodable bytes, wrong-size or identical peer ids, a target with no
     * logical id, or an event not between exactly these two peers. A known event id returns
     * CONFLICT if the bytes differ and DUPLICATE if they match. A duplicate can still change
     * delivered from false to true, never back.
     */
    @Synchronized fun accept(encoded: ByteArray, peerId: ByteArray, localPeerId: ByteArray, delivered: Boolean): DesktopActionAcceptResult {
        val event = ChatActionCodec.decode(encoded) ?: return DesktopActionAcceptResult.REJECTED
        if (peerId.size != ChatActionEvent.PEER_ID_BYTES || localPeerId.size != ChatActionEvent.PEER_ID_BYTES || peerId.contentEquals(localPeerId) ||
            chatActionLogicalMessageId(event.targetMessageId) == null || !event.sameParticipants(peerId, localPeerId)
        ) return DesktopActionAcceptResult.REJECTED
        val key = event.eventId.toHex()
        actions[key]?.let { existing ->
            if (!existing.encoded.contentEquals(encoded)) return DesktopActionAcceptResult.CONFLICT
            if (delivered && !existing.delivered) { actions[key] = existing.copy(delivered = true); persistOrRollback(key, existing) }
            return DesktopActionAcceptResult.DUPLICATE
        }
        // Past 2,000 entries a new event throws instead of returning a result; duplicates are
        // still answered, because they return above.
        require(actions.size < MAX_ACTIONS) { "Desktop action journal is full" }
        // Stores a copy, so later changes to the caller's array cannot alter the journal.
        actions[key] = StoredDesktopAction(encoded.copyOf(), delivered)
        persistOrRollback(key, null); return DesktopActionAcceptResult.ACCEPTED
    }

    /**
     * Lists undelivered actions this device authored for peerId, sorted by timestamp and then
     * event id and re-encoded for sending. Actions from the peer are left out.
     */
    @Synchronized fun pendingFor(peerId: ByteArray, localPeerId: ByteArray): List<ByteArray> = actions.values.asSequence()
        .filterNot { it.delivered }.map { it.event }.filter { it.actorPeerId.contentEquals(localPeerId) && it.recipientPeerId.contentEquals(peerId) }
        .sortedWith(eventComparator).map(ChatActionCodec::encode).toList()

    /**
     * Returns false for a wrong-length id, an unknown event or one already delivered, so only the
     * first successful call writes the file.
     */
    @Synchronized fun markDelivered(eventId: ByteArray): Boolean {
        if (eventId.size != ChatActionEvent.EVENT_ID_BYTES) return false; val key = eventId.toHex(); val existing = actions[key] ?: return false
        if (existing.delivered) return false; actions[key] = existing.copy(delivered = true); persistOrRollback(key, existing); return true
    }

    /**
     * Conversation keys are peer ids in hex. For each one, the actions between that peer and the
     * local peer are sorted once and applied to every message.
     */
    @Synchronized fun resolve(conversations: Map<String, List<DesktopChatMessage>>, localPeerId: ByteArray): Map<String, List<DesktopChatMessage>> =
        conversations.mapValues { (peerHex, messages) ->
            val peer = peerHex.hexBytes(); val relevant = actions.values.map { it.event }.filter { it.sameParticipants(peer, localPeerId) }.sortedWith(eventComparator)
            messages.map { message -> message.resolveMessage(peer, localPeerId, relevant) }
        }

    /**
     * Zeroes the held action bytes before dropping them, then returns true whenever the file is
     * absent afterwards, whether it was deleted now or never existed.
     */
    @Synchronized fun clear(): Boolean { actions.values.forEach { it.encoded.fill(0) }; actions.clear(); return Files.deleteIfExists(target()) || !Files.exists(target()) }
    /**
     * Wipes the held action bytes and the key array in place.
     */
    override fun close() { actions.values.forEach { it.encoded.fill(0) }; key.fill(0) }

    // Applies the ordered actions that target this message to produce its current visible state.
    private fun DesktopChatMessage.resolveMessage(peer: ByteArray, localPeer: ByteArray, events: List<ChatActionEvent>): DesktopChatMessage {
        // Only a 16-byte transport id that maps to a logical id is matched; any other message is
        // returned unchanged.
        val transport = messageIdHex.hexBytes().takeIf { it.size == 16 } ?: return this; val logical = lanChatLogicalMessageId(transport) ?: return this
        // The first sorted event whose target maps to this logical id fixes the exact target
        // bytes, and only events with identical target bytes are applied.
        val root = events.firstOrNull { chatActionLogicalMessageId(it.targetMessageId)?.contentEquals(logical) == true } ?: return this
        // Edits and deletes count only from the author: the local peer for outgoing messages, the
        // other peer for incoming ones.
        val target = root.targetMessageId ?: return this; val author = if (outgoing) localPeer else peer
        var resolvedText = text; var edited = false; var deleted = false; var pinned = false; val reactions = linkedMapOf<String, String>()
        events.filter { it.targetMessageId.contentEquals(target) }.forEach { event ->
            when (event.kind) {
                // An edit that comes after a delete is skipped, so a deleted message cannot regain
                // text.
                ChatActionKind.EDIT_TEXT -> if (!deleted && event.actorPeerId.contentEquals(author)) { resolvedText = event.payload.decodeToString(); edited = true }
                // Since events arrive in time order, any reaction or edit after the delete is
                // skipped by the guards on the other branches.
                ChatActionKind.DELETE_FOR_EVERYONE -> if (event.actorPeerId.contentEquals(author)) { deleted = true; edited = false; reactions.clear() }
                // Each actor holds at most one reaction, so a new set by the same actor replaces
                // the old value.
                ChatActionKind.REACTION_SET -> if (!deleted) reactions[event.actorPeerId.toHex()] = event.payload.decodeToString()
                // Removes only when the actor's current reaction equals the payload, so removing a
                // value that was already replaced does nothing.
                ChatActionKind.REACTION_REMOVE -> if (!deleted) reactions.entries.removeAll { it.key == event.actorPeerId.toHex() && it.value == event.payload.decodeToString() }
                ChatActionKind.PIN_STATE -> if (!deleted) pinned = event.payload.first() == 1.toByte()
                ChatActionKind.DISAPPEARING_POLICY -> Unit
            }
        }
        // Reactions are counted by value. For example, if A and B set one value and C sets
        // another, the counts are 2 and 1.
        return copy(text = if (deleted) "" else resolvedText, edited = edited, deletedForEveryone = deleted, pinned = pinned, reactionCounts = reactions.values.groupingBy { it }.eachCount())
    }

    /**
     * Undoes the map change just made by removing a new key or restoring the previous record, then
     * rethrows so the caller sees the failure.
     */
    private fun persistOrRollback(key: String, previous: StoredDesktopAction?) {
        try { persist() } catch (error: Exception) { if (previous == null) actions.remove(key) else actions[key] = previous; throw error }
    }
    // File layout: magic, version byte, nonce, then the encrypted record list.
    private fun persist() {
        val clear = encode(actions.values.toList())
        // A fresh random nonce on every save avoids reusing one nonce for the same key across
        // rewrites.
        try { val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes); atomicWrite(MAGIC + byteArrayOf(VERSION) + nonce + crypt(true, nonce, clear)) }
        finally { clear.fill(0) }
    }
    private fun readJournal(): Map<String, StoredDesktopAction> {
        // The smallest valid file holds the magic, the version, the nonce and the 16-byte tag,
        // because even an empty ciphertext carries its tag.
        require(Files.isRegularFile(target())) { "Desktop action journal is not a regular file" }; val file = Files.readAllBytes(target())
        require(file.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES && file.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && file[MAGIC.size] == VERSION)
        // Decryption checks the tag before returning, so any change to the nonce or ciphertext
        // fails here.
        val offset = MAGIC.size + 1; val clear = crypt(false, file.copyOfRange(offset, offset + NONCE_BYTES), file.copyOfRange(offset + NONCE_BYTES, file.size))
        // The plaintext is zeroed even when decoding throws.
        try { return decode(clear) } finally { clear.fill(0) }
    }
    // Record list: count, then per record a delivered flag, an unsigned 16-bit length and the encoded action.
    private fun encode(values: List<StoredDesktopAction>): ByteArray {
        require(values.size <= MAX_ACTIONS)
        // Each record takes 3 header bytes. Two actions of 100 and 50 bytes need 4 + 103 + 53 =
        // 160 bytes.
        val output = ByteBuffer.allocate(4 + values.sumOf { 3 + it.encoded.size }).order(ByteOrder.BIG_ENDIAN).putInt(values.size)
        values.forEach { stored -> output.put((if (stored.delivered) 1 else 0).toByte()).putShort(stored.encoded.size.toShort()).put(stored.encoded) }
        return output.array()
    }
    private fun decode(clear: ByteArray): Map<String, StoredDesktopAction> {
        require(clear.size >= 4)
        val input = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN); val count = input.int; require(count in 0..MAX_ACTIONS)
        val decoded = linkedMapOf<String, StoredDesktopAction>()
        // Each record must have a flag of exactly 0 or 1, a length from 1 to 4,256, a decodable
        // event with a logical target, and an event id not seen before. Any failure aborts the
        // whole load.
        repeat(count) { require(input.remaining() >= 3); val delivered = when (input.get()) { 0.toByte() -> false; 1.toByte() -> true; else -> error("invalid action delivery") }; val size = input.short.toInt() and 0xffff; require(size in 1..MAX_ENCODED_ACTION_BYTES && input.remaining() >= size); val bytes = ByteArray(size).also(input::get); val event = requireNotNull(ChatActionCodec.decode(bytes)); require(chatActionLogicalMessageId(event.targetMessageId) != null); require(decoded.put(event.eventId.toHex(), StoredDesktopAction(bytes, delivered)) == null) }
        // Bytes left over after the last record also make the load fail.
        require(!input.hasRemaining()); return decoded
    }
    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        // 128 is the tag length in bits, and decryption succeeds only with the same AAD used at
        // encryption.
        val cipher = ChaCha20Poly1305(); cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, AAD)); val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        // When encrypting, doFinal appends the tag; when decrypting, it verifies the tag, and a
        // mismatch is rethrown as SecurityException.
        return try { output.copyOf(written + cipher.doFinal(output, written)) } catch (error: InvalidCipherTextException) { throw SecurityException("Desktop action journal authentication failed", error) }
    }
    /**
     * Writes a temp file and moves it over the journal, atomically when the file system supports
     * it. The finally block removes a temp file left by a failed move.
     */
    private fun atomicWrite(bytes: ByteArray) { val temp = root.resolve(".actions.coaj.tmp"); Files.write(temp, bytes); try { Files.move(temp, target(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } catch (_: AtomicMoveNotSupportedException) { Files.move(temp, target(), StandardCopyOption.REPLACE_EXISTING) } finally { Files.deleteIfExists(temp) } }
    private fun target() = root.resolve(FILE_NAME)

    /**
     * True for either direction, so actions sent and received between the two peers both match.
     */
    private fun ChatActionEvent.sameParticipants(first: ByteArray, second: ByteArray) =
        actorPeerId.contentEquals(first) && recipientPeerId.contentEquals(second) ||
            actorPeerId.contentEquals(second) && recipientPeerId.contentEquals(first)

    /**
     * Reads two hex digits per byte, the inverse of toHex.
     */
    private fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun ByteArray.toHex() = joinToString(separator = "") { "%02x".format(it) }

    companion object {
        private val MAGIC = byteArrayOf(67,79,65,74); private val AAD = "ChatOffline encrypted Desktop actions v1".encodeToByteArray()
        private const val VERSION: Byte = 1; private const val KEY_NAME = "conversation-actions-v1"; private const val KEY_BYTES = 32
        private const val FILE_NAME = "actions.coaj"; private const val NONCE_BYTES = 12; private const val TAG_BYTES = 16; private const val MAX_ACTIONS = 2_000; private const val MAX_ENCODED_ACTION_BYTES = 4_256
        /**
         * Equal timestamps are ordered by event id, so the same set of events is always applied in
         * the same order.
         */
        private val eventComparator = compareBy<ChatActionEvent>(ChatActionEvent::timestampMs).thenComparator { a, b -> compareBytes(a.eventId, b.eventId) }

        // Unsigned lexicographic order, shorter array first on a common prefix.
        private fun compareBytes(first: ByteArray, second: ByteArray): Int {
            for (index in 0 until minOf(first.size, second.size)) {
                val compared = (first[index].toInt() and 0xff).compareTo(second[index].toInt() and 0xff)
                if (compared != 0) return compared
            }
            return first.size.compareTo(second.size)
        }

        /**
         * The journal lives in conversation-vault-v1 under the parent of the default vault root,
         * with the OS secret store rooted at that same parent.
         */
        fun default(): DesktopConversationActionStore {
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopConversationActionStore(applicationRoot.resolve("conversation-vault-v1"), DesktopSecretStores.forCurrentOs(applicationRoot))
        }
    }
}
