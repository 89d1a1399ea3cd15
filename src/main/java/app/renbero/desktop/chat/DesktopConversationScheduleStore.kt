/*
 * Keeps a bounded in-memory map of scheduled messages and mirrors it to one encrypted file under
 * root. Construction loads the key and, if the file exists, decrypts and decodes it into the map.
 * schedule, markAccepted and cancel change the map and then persist, undoing the change if
 * persisting throws. persist sorts the entries by send time, seals them with ChaCha20-Poly1305
 * under a fresh nonce and replaces the file through a temporary file, or deletes the file when the
 * map is empty. due and snapshot read only memory, and every public instance method except close
 * is synchronized on the store.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists

/**
 * Durable encrypted Desktop journal for scheduled conversation messages.
 *
 * A scheduled message is retained until it is marked accepted or cancelled,
 * so a due message that was not yet accepted is returned again after restart.
 */
class DesktopConversationScheduleStore internal constructor(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
    private val maxEntries: Int = MAX_ENTRIES,
) : Closeable {
    /**
     * Property initializers run in order, so a key of the wrong length or a non-positive
     * maxEntries fails before the map or the journal is touched.
     */
    private val key = secretStore.loadOrCreate(KEY_NAME, KEY_BYTES).also {
        require(it.size == KEY_BYTES && maxEntries > 0)
    }
    /**
     * Keyed by the lowercase message id, so ids that differ only in letter case refer to the same
     * entry.
     */
    private val entries = LinkedHashMap<String, DesktopScheduledConversationMessage>()

    init {
        root.createDirectories()
        // A missing file gives an empty store. A truncated, unsupported, unauthenticated or
        // malformed file throws from the constructor.
        if (root.resolve(FILE_NAME).exists()) {
            entries.putAll(readJournal().associateBy(DesktopScheduledConversationMessage::messageIdHex))
        }
    }

    @Synchronized
    fun schedule(message: DesktopScheduledConversationMessage): Boolean {
        val normalized = message.normalized()
        // A known id writes nothing: the result is true only when the normalized message equals
        // the stored one, so an identical resubmission succeeds and a conflicting one returns
        // false.
        entries[normalized.messageIdHex]?.let { return it == normalized }
        // The capacity check runs after the duplicate check, so a full store still answers true
        // for an identical resubmission.
        if (entries.size >= maxEntries) return false
        entries[normalized.messageIdHex] = normalized
        // The entry is added first so that persist writes it. If persist throws, the entry is
        // removed again, so the map does not hold something the file lacks.
        return try {
            persist()
            true
        } catch (error: Exception) {
            entries.remove(normalized.messageIdHex)
            throw error
        }
    }

    @Synchronized
    fun due(nowMs: Long, limit: Int = MAX_DUE_RESULTS): List<DesktopScheduledConversationMessage> {
        // For entries due at 100, 200 and 300 with nowMs 200, the first two are returned, earliest
        // first and ties broken by id. Results are not removed; they return on every call until
        // accepted or cancelled.
        require(nowMs >= 0L && limit in 1..MAX_DUE_RESULTS)
        return entries.values
            .filter { it.sendAtMs <= nowMs }
            .sortedWith(order)
            .take(limit)
    }

    /**
     * markAccepted and cancel behave identically, since both delegate to remove.
     */
    @Synchronized
    fun markAccepted(messageIdHex: String): Boolean = remove(messageIdHex)

    @Synchronized
    fun cancel(messageIdHex: String): Boolean = remove(messageIdHex)

    @Synchronized
    fun snapshot(): List<DesktopScheduledConversationMessage> = entries.values.sortedWith(order)

    @Synchronized
    @Throws(IOException::class)
    fun clear(): Boolean {
        entries.clear()
        if (!target().deleteIfExists() && target().exists()) return false
        return true
    }

    override fun close() {
        // Zeroes in place the same array that crypt passes to the cipher.
        key.fill(0)
    }

    private fun remove(messageIdHex: String): Boolean {
        val id = messageIdHex.normalizeId()
        // An unknown id counts as success and causes no write, so repeated calls return true. A
        // malformed id throws from normalizeId.
        val removed = entries.remove(id) ?: return true
        return try {
            persist()
            true
        } catch (error: Exception) {
            // Puts the entry back so the map keeps matching the file that failed to be rewritten.
            entries[id] = removed
            throw error
        }
    }

    private fun persist() {
        // An empty map deletes the file rather than writing it, because encode and decode both
        // require at least one record.
        if (entries.isEmpty()) {
            target().deleteIfExists()
            return
        }
        val clear = encode(entries.values.sortedWith(order))
        try {
            // Every rewrite is sealed under a fresh random nonce.
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            // Layout: four magic bytes, one version byte, a 12-byte nonce, then the ciphertext
            // with its 16-byte tag appended.
            atomicWrite(MAGIC + byteArrayOf(VERSION) + nonce + crypt(true, nonce, clear))
        } finally {
            clear.fill(0)
        }
    }

    private fun readJournal(): List<DesktopScheduledConversationMessage> {
        require(Files.isRegularFile(target())) { "Desktop schedule journal is not a regular file" }
        val raw = Files.readAllBytes(target())
        // The minimum is 4 + 1 + 12 + 16 = 33 bytes, which covers the header, the nonce and the
        // tag around an empty ciphertext.
        require(raw.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated Desktop schedule journal" }
        require(raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && raw[MAGIC.size] == VERSION) {
            "unsupported Desktop schedule journal"
        }
        val nonceOffset = MAGIC.size + 1
        val clear = crypt(
            encrypt = false,
            nonce = raw.copyOfRange(nonceOffset, nonceOffset + NONCE_BYTES),
            input = raw.copyOfRange(nonceOffset + NONCE_BYTES, raw.size),
        )
        try {
            return decode(clear)
        } finally {
            clear.fill(0)
        }
    }

    private fun encode(values: List<DesktopScheduledConversationMessage>): ByteArray {
        require(values.size in 1..maxEntries)
        val texts = values.map { it.text.requireText().encodeToByteArray() }
        // Each record has 8 + 8 + 8 + 8 + 2 = 34 fixed bytes. One record with a 5-byte text needs
        // 4 + 34 + 5 = 43 bytes.
        val size = Int.SIZE_BYTES + values.size * RECORD_FIXED_BYTES + texts.sumOf(ByteArray::size)
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(values.size)
        values.forEachIndexed { index, value ->
            buffer.put(value.messageIdHex.normalizeId().hexBytes())
            buffer.put(value.peerIdHex.normalizePeer().hexBytes())
            buffer.putLong(value.createdAtMs)
            buffer.putLong(value.sendAtMs)
            // The length is stored as 16 bits. Every valid text is at most 4096 bytes, and decode
            // reads it back as unsigned.
            buffer.putShort(texts[index].size.toShort())
            buffer.put(texts[index])
        }
        return buffer.array()
    }

    private fun decode(clear: ByteArray): List<DesktopScheduledConversationMessage> {
        require(clear.size >= Int.SIZE_BYTES)
        val buffer = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN)
        val count = buffer.int
        require(count in 1..maxEntries)
        val values = ArrayList<DesktopScheduledConversationMessage>()
        val identities = LinkedHashSet<String>()
        repeat(count) {
            require(buffer.remaining() >= RECORD_FIXED_BYTES)
            val id = ByteArray(ID_BYTES).also(buffer::get).toHex()
            val peer = ByteArray(PEER_BYTES).also(buffer::get).toHex()
            val createdAt = buffer.long
            val sendAt = buffer.long
            val textLength = buffer.short.toInt() and 0xffff
            require(textLength in 1..MAX_TEXT_BYTES && buffer.remaining() >= textLength)
            val text = ByteArray(textLength).also(buffer::get).decodeToString(throwOnInvalidSequence = true)
            val decoded = DesktopScheduledConversationMessage(id, peer, createdAt, sendAt, text).normalized()
            // Duplicate ids are rejected here, because associateBy in init would otherwise keep
            // only the last of them.
            require(identities.add(decoded.messageIdHex)) { "duplicate Desktop scheduled message" }
            values += decoded
        }
        // Bytes left after the last record are rejected, so the stored count must account for the
        // whole plaintext.
        require(!buffer.hasRemaining())
        return values
    }

    private fun DesktopScheduledConversationMessage.normalized(): DesktopScheduledConversationMessage {
        // sendAtMs must be strictly after createdAtMs and at most 2,592,000,000 ms later. With
        // createdAtMs 0, that value passes and one millisecond more fails.
        require(createdAtMs >= 0L && sendAtMs > createdAtMs && sendAtMs - createdAtMs <= MAX_HORIZON_MS) {
            "invalid schedule time"
        }
        return copy(
            messageIdHex = messageIdHex.normalizeId(),
            peerIdHex = peerIdHex.normalizePeer(),
            text = text.requireText(),
        )
    }

    private fun String.requireText(): String {
        val encoded = encodeToByteArray()
        // The UTF-8 round trip rejects strings with unpaired surrogates, which do not decode back
        // to an equal string. NUL characters are rejected as well.
        require(encoded.isNotEmpty() && encoded.size <= MAX_TEXT_BYTES &&
            encoded.decodeToString(throwOnInvalidSequence = true) == this &&
            none { it == '\u0000' },
        )
        return this
    }

    private fun String.normalizeId(): String = normalizeHex(ID_BYTES)

    private fun String.normalizePeer(): String = normalizeHex(PEER_BYTES)

    private fun String.normalizeHex(bytes: Int): String {
        val lower = lowercase()
        // Mixed case is accepted but lowercase is stored. The string must be exactly 16 hex digits
        // for 8 bytes.
        require(lower.length == bytes * 2 && lower.all { it in "0123456789abcdef" })
        return lower
    }

    /**
     * Relies on normalizeHex having already checked for an even length and hex digits only.
     */
    private fun String.hexBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The tag length is given in bits (128). The associated data ties every file to this fixed
        // label, so the same key with other associated data fails authentication.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, aad))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return try {
            // When decrypting, doFinal checks the tag. A mismatch from tampering or a different
            // key becomes a SecurityException instead of returning plaintext.
            output.copyOf(written + cipher.doFinal(output, written))
        } catch (error: InvalidCipherTextException) {
            throw SecurityException("Desktop schedule journal authentication failed", error)
        }
    }

    private fun atomicWrite(bytes: ByteArray) {
        // The full journal is written to a fixed temporary name and then moved over the target,
        // atomically where the file system allows it. finally deletes any temporary file left
        // behind by a failed move.
        val temporary = root.resolve(".schedule.cosc.tmp")
        Files.write(temporary, bytes)
        try {
            Files.move(temporary, target(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (error: AtomicMoveNotSupportedException) {
            Files.move(temporary, target(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temporary.deleteIfExists()
        }
    }

    private fun target() = root.resolve(FILE_NAME)

    companion object {
        const val MAX_ENTRIES = 512
        const val MAX_DUE_RESULTS = 50
        const val MAX_TEXT_BYTES = 4096
        const val MAX_HORIZON_MS = 30L * 24L * 60L * 60L * 1000L

        private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'S'.code.toByte(), 'C'.code.toByte())
        private val aad = "ChatOffline encrypted Desktop schedule v1".encodeToByteArray()
        private const val VERSION: Byte = 1
        private const val KEY_NAME = "conversation-schedule-v1"
        private const val KEY_BYTES = 32
        private const val NONCE_BYTES = 12
        private const val TAG_BYTES = 16
        private const val ID_BYTES = 8
        private const val PEER_BYTES = 8
        private const val RECORD_FIXED_BYTES = ID_BYTES + PEER_BYTES + Long.SIZE_BYTES + Long.SIZE_BYTES + Short.SIZE_BYTES
        private const val FILE_NAME = "schedule.cosc"
        // Ids are stored as lowercase hex of a fixed length, so the string tie-break matches the
        // byte order of the ids.
        private val order = compareBy<DesktopScheduledConversationMessage> { it.sendAtMs }.thenBy { it.messageIdHex }

        fun default(): DesktopConversationScheduleStore {
            // The journal directory sits beside the default vault root, and the OS-specific secret
            // store is rooted at the application root.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            val path = applicationRoot.resolve("conversation-vault-v1")
            return DesktopConversationScheduleStore(path, DesktopSecretStores.forCurrentOs(applicationRoot))
        }
    }
}
