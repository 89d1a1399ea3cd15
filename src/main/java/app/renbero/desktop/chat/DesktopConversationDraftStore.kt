/*
 * Keeps one composer draft per conversation peer in memory and mirrors the whole set to a single
 * encrypted journal file under root. Construction loads a 32-byte key from the secret store and,
 * if the journal exists, decrypts and validates it into the map. Each effective setDraft rewrites
 * the full journal, and a failed write rolls that one entry back. Public methods are synchronized
 * on the instance, so they share the map and journal file in a serial order.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/** Desktop-only encrypted per-conversation composer recovery storage. */
class DesktopConversationDraftStore(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) : Closeable {
    private val key = secretStore.loadOrCreate(KEY_NAME, KEY_BYTES)
    /**
     * Keys are normalized 16-character lowercase hex peer ids, and values are never empty.
     */
    private val drafts = LinkedHashMap<String, String>()

    init {
        require(key.size == KEY_BYTES)
        Files.createDirectories(root)
        // A corrupt, tampered or foreign journal makes construction throw rather than start with
        // an empty map.
        if (Files.exists(target())) drafts += readJournal()
    }

    @Synchronized fun draftFor(peerIdHex: String): String = drafts[normalizePeer(peerIdHex)].orEmpty()

    @Synchronized fun setDraft(peerIdHex: String, text: String): Boolean {
        val peer = normalizePeer(peerIdHex); val normalized = requireText(text)
        val previous = drafts[peer]
        // Re-setting the same text, or clearing a draft that never existed, returns true without
        // touching the disk.
        if (previous == normalized || (previous == null && normalized.isEmpty())) return true
        if (normalized.isEmpty()) drafts.remove(peer) else drafts[peer] = normalized
        // If persisting throws, the entry is restored to its previous value or removed, so memory
        // keeps matching the last successful journal.
        return try { persist(); true } catch (e: Exception) {
            if (previous == null) drafts.remove(peer) else drafts[peer] = previous; throw e
        }
    }

    @Synchronized @Throws(IOException::class) fun clear(): Boolean {
        // The map is cleared even when the file cannot be removed; false is returned only if the
        // file still exists after deletion reported nothing deleted.
        drafts.clear(); if (!Files.deleteIfExists(target()) && Files.exists(target())) return false
        return true
    }

    override fun close() = key.fill(0)

    private fun persist() {
        // An empty set deletes the file instead of writing it, because decode rejects a count of
        // zero.
        if (drafts.isEmpty()) { Files.deleteIfExists(target()); return }
        // Sorting by peer id makes the plaintext order deterministic.
        val clear = encode(drafts.toSortedMap())
        try {
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            // File layout is a 4-byte magic, a 1-byte version, a fresh random 12-byte nonce, and
            // the ciphertext followed by its 16-byte tag.
            atomicWrite(MAGIC + byteArrayOf(VERSION) + nonce + crypt(true, nonce, clear))
        } finally { clear.fill(0) }
    }

    private fun readJournal(): Map<String, String> {
        require(Files.isRegularFile(target())) { "Desktop draft journal is not a regular file" }
        val raw = target().readBytes()
        // The minimum is 4 + 1 + 12 + 16 = 33 bytes, which is a header and tag around an empty
        // ciphertext.
        require(raw.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated Desktop draft journal" }
        require(raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && raw[MAGIC.size] == VERSION) {
            "unsupported Desktop draft journal"
        }
        val nonceOffset = MAGIC.size + 1
        val clear = crypt(false, raw.copyOfRange(nonceOffset, nonceOffset + NONCE_BYTES), raw.copyOfRange(nonceOffset + NONCE_BYTES, raw.size))
        try { return decode(clear) } finally { clear.fill(0) }
    }

    private fun encode(values: Map<String, String>): ByteArray {
        require(values.size <= MAX_DRAFTS)
        val texts = values.values.map { requireText(it).encodeToByteArray() }
        // Size is a 4-byte count plus 10 bytes per entry (8-byte id and 2-byte length) plus the
        // text bytes; for example, one draft "hi" gives 4 + 10 + 2 = 16 bytes.
        val out = ByteBuffer.allocate(4 + values.size * (PEER_ID_BYTES + 2) + texts.sumOf(ByteArray::size))
            .order(ByteOrder.BIG_ENDIAN).putInt(values.size)
        values.entries.forEachIndexed { index, (peer, _) ->
            out.put(peer.hexBytes()); out.putShort(texts[index].size.toShort()); out.put(texts[index])
        }
        return out.array()
    }

    private fun decode(clear: ByteArray): Map<String, String> {
        require(clear.size >= 4)
        val input = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN)
        val count = input.int; require(count in 1..MAX_DRAFTS)
        val result = LinkedHashMap<String, String>()
        repeat(count) {
            require(input.remaining() >= PEER_ID_BYTES + 2)
            val peer = ByteArray(PEER_ID_BYTES).also(input::get).toHex()
            // The length is read as unsigned; zero is rejected because empty drafts are removed
            // rather than stored.
            val length = input.short.toInt() and 0xffff; require(length in 1..MAX_TEXT_BYTES && input.remaining() >= length)
            val text = ByteArray(length).also(input::get).decodeToString(throwOnInvalidSequence = true)
            require(result.put(peer, requireText(text)) == null) { "duplicate Desktop draft peer" }
        }
        // Trailing bytes after the last entry make the journal invalid.
        require(!input.hasRemaining()); return result
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        // The 128-bit tag with the fixed AAD binds the ciphertext to this journal format.
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, AAD)) }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        // On decryption, doFinal checks the tag, and a mismatch is rethrown as a
        // SecurityException.
        return try { output.copyOf(written + cipher.doFinal(output, written)) }
        catch (e: InvalidCipherTextException) { throw SecurityException("Desktop draft journal authentication failed", e) }
    }

    private fun atomicWrite(bytes: ByteArray) {
        val temporary = root.resolve(".drafts.codr.tmp")
        temporary.writeBytes(bytes)
        try {
            // If the filesystem cannot move atomically, a plain replacing move is used; the
            // finally removes the temp file if either move failed.
            Files.move(temporary, target(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, target(), StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temporary) }
    }

    private fun target() = root.resolve(FILE_NAME)

    private fun requireText(value: String): String {
        val encoded = value.encodeToByteArray()
        // The round-trip check rejects strings such as unpaired surrogates, which encoding would
        // silently replace.
        require(encoded.size <= MAX_TEXT_BYTES && encoded.decodeToString(throwOnInvalidSequence = true) == value)
        require('\u0000' !in value); return value
    }

    private fun normalizePeer(value: String): String = value.lowercase().also {
        // For example, "0A1B2C3D4E5F6071" becomes "0a1b2c3d4e5f6071", which passes as 16 hex
        // characters for an 8-byte id.
        require(it.length == PEER_ID_BYTES * 2 && it.all { char -> char in "0123456789abcdef" })
    }

    private fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_TEXT_BYTES = 4096
        private const val VERSION: Byte = 1
        private const val KEY_NAME = "conversation-drafts-v1"
        private const val KEY_BYTES = 32; private const val NONCE_BYTES = 12; private const val TAG_BYTES = 16
        private const val PEER_ID_BYTES = 8; private const val MAX_DRAFTS = 512; private const val FILE_NAME = "drafts.codr"
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte())
        private val AAD = "ChatOffline encrypted Desktop drafts v1".encodeToByteArray()

        fun default(): DesktopConversationDraftStore {
            // The draft vault and secret store sit beside the default file vault, under its parent
            // directory.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopConversationDraftStore(
                applicationRoot.resolve("conversation-vault-v1"),
                DesktopSecretStores.forCurrentOs(applicationRoot),
            )
        }
    }
}
