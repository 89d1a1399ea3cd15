/*
 * Keeps the direct-message history in an in-memory map and mirrors every change to one encrypted
 * journal file under root. The constructor loads the key from the secret store and decrypts any
 * existing journal into the map. Each mutating method changes the map, then calls persist. Persist
 * re-encodes the whole map, encrypts it with ChaCha20-Poly1305 under a fresh nonce, and replaces
 * the file through a temporary copy. If persist throws, the change is undone, so memory matches
 * the last written file. Public methods synchronize on the instance, which guards the shared map.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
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
 * One encrypted journal for the full direct-message history. The key comes
 * from the secret store, AEAD detects tampering, and each rewrite replaces
 * the journal atomically.
 */
class DesktopConversationStore(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) : Closeable {
    /**
     * The length is checked in init, before any file is read.
     */
    private val key = secretStore.loadOrCreate(KEY_NAME, KEY_BYTES)
    /**
     * Keyed by lowercase message id; insertion order is the order records are written to the
     * journal.
     */
    private val messages = LinkedHashMap<String, DesktopChatMessage>()

    init {
        require(key.size == KEY_BYTES)
        Files.createDirectories(root)
        // A missing file starts empty, while a truncated, foreign or tampered file makes
        // construction throw.
        if (Files.exists(target())) messages.putAll(readJournal())
    }

    /**
     * Sorts by timestamp and breaks ties by id, and groupBy keeps that order inside each peer's
     * list, so peers appear in the order of their earliest message.
     */
    @Synchronized
    fun snapshot(): Map<String, List<DesktopChatMessage>> = messages.values
        .sortedWith(compareBy(DesktopChatMessage::timestampMs).thenBy(DesktopChatMessage::messageIdHex))
        .groupBy { it.peerIdHex }

    @Synchronized
    fun pendingFor(peerIdHex: String): List<DesktopChatMessage> {
        // Throws on a malformed peer id; the comparison below uses the lowercased form because
        // stored peers are lowercase.
        requirePeer(peerIdHex)
        // PENDING and SENT are still awaiting delivery, while FAILED and DELIVERED messages are
        // left out.
        return messages.values
            .filter { it.outgoing && it.peerIdHex == peerIdHex.lowercase() && it.delivery in setOf(DesktopMessageDelivery.PENDING, DesktopMessageDelivery.SENT) }
            .sortedBy(DesktopChatMessage::timestampMs)
    }

    @Synchronized
    fun addOutgoing(messageIdHex: String, peerIdHex: String, timestampMs: Long, text: String): DesktopChatMessage {
        val message = DesktopChatMessage(
            normalizeMessageId(messageIdHex), normalizePeer(peerIdHex), true, timestampMs, requireText(text), DesktopMessageDelivery.PENDING,
        )
        // The duplicate check runs before the capacity check, so a repeated id fails as a
        // duplicate even when the journal is full.
        require(messages[message.messageIdHex] == null) { "duplicate outgoing Desktop chat id" }
        require(messages.size < MAX_MESSAGES) { "Desktop conversation journal is full" }
        messages[message.messageIdHex] = message
        // Roll back the insert if writing fails, so the map never holds a message the file lacks.
        return try { persist(); message } catch (error: Exception) { messages.remove(message.messageIdHex); throw error }
    }

    @Synchronized
    fun receive(messageIdHex: String, peerIdHex: String, timestampMs: Long, text: String): Boolean {
        val id = normalizeMessageId(messageIdHex)
        // An identical incoming replay returns false without a write. The same id with another
        // direction, peer, timestamp or text throws.
        messages[id]?.let { existing ->
            require(!existing.outgoing && existing.peerIdHex == peerIdHex.lowercase() && existing.timestampMs == timestampMs && existing.text == text) {
                "Desktop chat message id replayed with different content"
            }
            return false
        }
        require(messages.size < MAX_MESSAGES) { "Desktop conversation journal is full" }
        messages[id] = DesktopChatMessage(
            id, normalizePeer(peerIdHex), false, timestampMs, requireText(text), DesktopMessageDelivery.DELIVERED,
        )
        return try { persist(); true } catch (error: Exception) { messages.remove(id); throw error }
    }

    /**
     * Returns false for an unknown id, an incoming message or one already DELIVERED; otherwise any
     * of these may overwrite the state, for example FAILED back to SENT.
     */
    @Synchronized fun markSent(messageIdHex: String): Boolean = updateDelivery(messageIdHex, DesktopMessageDelivery.SENT)

    @Synchronized fun markDelivered(messageIdHex: String): Boolean = updateDelivery(messageIdHex, DesktopMessageDelivery.DELIVERED)

    @Synchronized fun markFailed(messageIdHex: String): Boolean = updateDelivery(messageIdHex, DesktopMessageDelivery.FAILED)

    @Synchronized
    fun deleteLocal(peerIdHex: String, messageIds: Set<String>): Boolean {
        // Returns early before the peer is validated, so an empty set never throws.
        if (messageIds.isEmpty()) return true
        val peer = normalizePeer(peerIdHex)
        // A malformed id throws here, before anything is removed.
        val ids = messageIds.map(::normalizeMessageId).toSet()
        // Ids that belong to another peer are silently skipped.
        val removed = messages.filterValues { it.peerIdHex == peer && it.messageIdHex in ids }
        if (removed.isEmpty()) return true
        removed.keys.forEach(messages::remove)
        // Restored entries go to the end of the map's order, which changes only record order in
        // the file, since snapshot sorts.
        return try { persist(); true } catch (error: Exception) { messages.putAll(removed); throw error }
    }

    @Synchronized
    fun clear(): Boolean {
        // The map is emptied before the file is touched; true covers both a deleted file and one
        // that was already absent.
        messages.clear()
        return Files.deleteIfExists(target()) || !Files.exists(target())
    }

    /**
     * Zeroes in place the same array that crypt passes to every cipher.
     */
    override fun close() = key.fill(0)

    // Only outgoing messages that are not yet delivered change their delivery state.
    private fun updateDelivery(messageIdHex: String, delivery: DesktopMessageDelivery): Boolean {
        val id = normalizeMessageId(messageIdHex)
        val existing = messages[id] ?: return false
        // DELIVERED is final, so later acknowledgements cannot change it.
        if (!existing.outgoing || existing.delivery == DesktopMessageDelivery.DELIVERED) return false
        messages[id] = existing.copy(delivery = delivery)
        return try { persist(); true } catch (error: Exception) { messages[id] = existing; throw error }
    }

    /**
     * Every change rewrites the whole journal, so the cost grows with the message count.
     */
    private fun persist() {
        // The plaintext is zeroed in finally, even when encryption or the write fails.
        val clear = encode(messages.values.toList())
        try {
            // A new random nonce is needed on each write because the same key encrypts every
            // version of the file.
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            // Layout: 4 magic bytes, 1 version byte, 12-byte nonce, then ciphertext with its
            // 16-byte tag.
            atomicWrite(MAGIC + byteArrayOf(VERSION) + nonce + crypt(true, nonce, clear))
        } finally { clear.fill(0) }
    }

    private fun readJournal(): Map<String, DesktopChatMessage> {
        require(Files.isRegularFile(target())) { "Desktop conversation journal is not a regular file" }
        val raw = Files.readAllBytes(target())
        // The minimum is 4 + 1 + 12 + 16 = 33 bytes, which holds an empty ciphertext and its tag.
        require(raw.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated Desktop conversation journal" }
        require(raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && raw[MAGIC.size] == VERSION) { "unsupported Desktop conversation journal" }
        val nonceOffset = MAGIC.size + 1
        // The ciphertext slice includes the tag, and crypt throws SecurityException if the tag
        // does not verify.
        val clear = crypt(false, raw.copyOfRange(nonceOffset, nonceOffset + NONCE_BYTES), raw.copyOfRange(nonceOffset + NONCE_BYTES, raw.size))
        try { return decode(clear).associateBy(DesktopChatMessage::messageIdHex) }
        finally { clear.fill(0) }
    }

    private fun encode(values: List<DesktopChatMessage>): ByteArray {
        require(values.size <= MAX_MESSAGES)
        val encodedTexts = values.map { requireText(it.text).encodeToByteArray() }
        // Each record is 36 fixed bytes plus its text. Two texts of 5 and 10 bytes give 4 + 41 +
        // 46 = 91 bytes.
        val size = 4 + values.indices.sumOf { RECORD_FIXED_BYTES + encodedTexts[it].size }
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN).putInt(values.size)
        values.forEachIndexed { index, value ->
            buffer.put(hexBytes(value.messageIdHex, MESSAGE_ID_BYTES * 2))
            buffer.put(hexBytes(value.peerIdHex, PEER_ID_BYTES * 2))
            buffer.put(if (value.outgoing) 1.toByte() else 0.toByte())
            buffer.putLong(value.timestampMs)
            buffer.put(value.delivery.wire.toByte())
            // requireText caps the text at 4096 bytes, so the length fits the two-byte field.
            buffer.putShort(encodedTexts[index].size.toShort())
            buffer.put(encodedTexts[index])
        }
        return buffer.array()
    }

    private fun decode(clear: ByteArray): List<DesktopChatMessage> {
        require(clear.size >= 4)
        val buffer = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN)
        val count = buffer.int
        // The count is bounded before any record is read.
        require(count in 0..MAX_MESSAGES)
        val seen = linkedSetOf<String>()
        // The trailing check rejects bytes left over after the last record.
        return (0 until count).map {
            // Without this check, a short buffer would throw BufferUnderflowException instead of a
            // clear rejection.
            require(buffer.remaining() >= RECORD_FIXED_BYTES)
            val id = ByteArray(MESSAGE_ID_BYTES).also(buffer::get).toHex()
            // A repeated id rejects the whole journal rather than letting one record overwrite
            // another.
            require(seen.add(id))
            val peer = ByteArray(PEER_ID_BYTES).also(buffer::get).toHex()
            val flag = buffer.get().toInt() and 0xff
            val outgoing = when (flag) { 0 -> false; 1 -> true; else -> error("invalid Desktop conversation direction $flag") }
            val timestamp = buffer.long
            require(timestamp >= 0)
            // An unrecognised delivery code, reported as null by fromWire, rejects the journal.
            val delivery = requireNotNull(DesktopMessageDelivery.fromWire(buffer.get().toInt() and 0xff))
            val textSize = buffer.short.toInt() and 0xffff
            // Reads apply the same 1..4096 bound that requireText applies on writes.
            require(textSize in 1..4096 && buffer.remaining() >= textSize)
            val text = ByteArray(textSize).also(buffer::get).decodeToString(throwOnInvalidSequence = true)
            DesktopChatMessage(id, peer, outgoing, timestamp, text, delivery)
        }.also { require(!buffer.hasRemaining()) }
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The 128-bit tag length matches TAG_BYTES, and the AAD ties the ciphertext to this
        // format.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, AAD))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        // Decryption checks the tag in doFinal, and copyOf trims the output to the bytes actually
        // produced.
        return try { output.copyOf(written + cipher.doFinal(output, written)) }
        catch (error: InvalidCipherTextException) { throw SecurityException("Desktop conversation journal authentication failed", error) }
    }

    private fun atomicWrite(bytes: ByteArray) {
        // The temporary file sits beside the target, so the move stays on the same filesystem.
        val temporary = root.resolve(".$FILE_NAME.tmp")
        Files.write(temporary, bytes)
        // If the filesystem has no atomic move, the code falls back to a plain replace; finally
        // removes the temporary file only when the move did not consume it.
        try { Files.move(temporary, target(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
        catch (_: AtomicMoveNotSupportedException) { Files.move(temporary, target(), StandardCopyOption.REPLACE_EXISTING) }
        finally { Files.deleteIfExists(temporary) }
    }

    private fun target(): Path = root.resolve(FILE_NAME)

    private fun requireText(value: String): String {
        val encoded = value.encodeToByteArray()
        require(encoded.size in 1..4096)
        // The round trip rejects strings, such as those with lone surrogates, that do not survive
        // UTF-8 encoding unchanged.
        require(encoded.decodeToString(throwOnInvalidSequence = true) == value)
        return value
    }

    private fun requirePeer(value: String) { normalizePeer(value) }
    private fun normalizePeer(value: String) = value.lowercase().also {
        // Requires 16 hex characters; uppercase input is accepted and stored lowercased.
        require(it.length == PEER_ID_BYTES * 2 && it.all { c -> c in "0123456789abcdef" })
    }

    private fun normalizeMessageId(value: String): String = value.lowercase().also {
        // Requires 32 hex characters, lowercased, so ids differing only in case map to the same
        // key.
        require(it.length == MESSAGE_ID_BYTES * 2 && it.all { c -> c in "0123456789abcdef" })
    }

    // exact is the required length of the hex string, not the byte count.
    private fun hexBytes(hex: String, exact: Int): ByteArray {
        require(hex.length == exact && hex.all { it in "0123456789abcdef" })
        // For example, "0aff" becomes the two bytes 0x0a and 0xff.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Produces two lowercase digits per byte, the same form normalizeMessageId produces, so
     * decoded ids match map keys.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'T'.code.toByte(), 'L'.code.toByte())
        private val AAD = "ChatOffline encrypted Desktop timeline v1".encodeToByteArray()
        private const val VERSION: Byte = 1
        private const val KEY_NAME = "conversation-timeline-v1"
        private const val KEY_BYTES = 32
        private const val NONCE_BYTES = 12
        private const val TAG_BYTES = 16
        private const val MESSAGE_ID_BYTES = 16
        private const val PEER_ID_BYTES = 8
        /**
         * 16 + 8 + 1 + 8 + 1 + 2 = 36 bytes: id, peer, direction, timestamp, delivery and text
         * length.
         */
        private const val RECORD_FIXED_BYTES = MESSAGE_ID_BYTES + PEER_ID_BYTES + 1 + 8 + 1 + 2
        private const val MAX_MESSAGES = 10_000
        private const val FILE_NAME = "timeline.cotl"

        fun default(): DesktopConversationStore {
            // The parent of the default vault root holds both the conversation directory and the
            // OS secret store.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopConversationStore(
                applicationRoot.resolve("conversation-vault-v1"),
                DesktopSecretStores.forCurrentOs(applicationRoot),
            )
        }
    }
}
