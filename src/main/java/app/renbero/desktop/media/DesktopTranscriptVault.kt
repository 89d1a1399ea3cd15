/*
 * Keeps transcripts as separately encrypted files, one per transcript id, under a root directory.
 * save encodes a document, seals it with ChaCha20-Poly1305 under a key from the secret store and
 * writes the envelope atomically. load reverses this, checking header, tag and that the decoded id
 * matches the file's id, and loadAll does the same for every file whose name matches FILE_NAME, so
 * one corrupt file makes the whole call throw. Public operations are synchronized on the vault,
 * and close wipes the key, so it belongs last.
 */
package app.renbero.desktop.media

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.shared.media.TranscriptCodec
import app.renbero.shared.media.TranscriptDocument
import app.renbero.shared.media.TranscriptId
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.io.Closeable
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

/**
 * Lower-case, two digits per byte, so a 16-byte id gives the 32-character names FILE_NAME accepts;
 * 0x0a becomes "0a".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Encrypts canonical transcript bytes at rest before touching the filesystem.
 *
 * A versioned header and a random ChaCha20-Poly1305 nonce precede every
 * ciphertext. The transcript identifier supplies authenticated data so an
 * encrypted file cannot be replayed under another transcript identifier.
 */
class DesktopTranscriptVault(
    private val root: Path,
    secretStore: DesktopSecretStore,
) : Closeable {
    /**
     * Loaded once at construction under a fixed name; init rejects any key not exactly 32 bytes.
     */
    private val key: ByteArray = secretStore.loadOrCreate("transcript-vault-v1", KEY_BYTES)
    private val random = SecureRandom()

    init {
        require(key.size == KEY_BYTES)
        Files.createDirectories(root)
    }

    /** Persists one canonical transcript; zeroes the plaintext afterwards. */
    @Synchronized
    fun save(document: TranscriptDocument) {
        val clear = TranscriptCodec.encode(document)
        try {
            // A fresh random nonce per save keeps nonces from repeating under one key even when a
            // transcript is rewritten.
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            val ciphertext = crypt(true, nonce, aad(document.transcriptId), clear)
            val target = target(document.transcriptId)
            // Envelope layout: 4 magic bytes, 1 version byte, 12-byte nonce, then ciphertext
            // ending in its 16-byte tag.
            atomicWrite(target, MAGIC + VERSION + nonce + ciphertext)
        } finally {
            // Runs even when encryption or the write throws, so the encoded plaintext does not
            // outlive the call.
            clear.fill(0)
        }
    }

    /** Loads one transcript or throws if authentication/canonical validation fails. */
    @Synchronized
    fun load(id: TranscriptId): TranscriptDocument? {
        val target = target(id)
        // A missing file means null; a present but invalid file throws.
        if (!Files.isRegularFile(target)) return null
        val envelope = Files.readAllBytes(target)
        // Smallest valid envelope is 4 + 1 + 12 + 16 = 33 bytes, an empty plaintext plus its tag.
        require(envelope.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated encrypted transcript" }
        require(envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && envelope[MAGIC.size] == VERSION) {
            "invalid encrypted transcript format"
        }
        val nonceOffset = MAGIC.size + 1
        val nonce = envelope.copyOfRange(nonceOffset, nonceOffset + NONCE_BYTES)
        val ciphertext = envelope.copyOfRange(nonceOffset + NONCE_BYTES, envelope.size)
        // Using the id from the filename as associated data makes a file copied under another id
        // fail authentication with SecurityException.
        val clear = crypt(false, nonce, aad(id), ciphertext)
        return try {
            val decoded = checkNotNull(TranscriptCodec.decode(clear)) { "invalid canonical transcript payload" }
            // Beyond the associated data, the canonical payload must carry the same id.
            require(decoded.transcriptId == id) { "transcript id does not match encrypted filename" }
            decoded
        } finally {
            clear.fill(0)
        }
    }

    /** Loads every transcript in newest-first order and fails closed on corruption. */
    @Synchronized
    fun loadAll(): List<TranscriptDocument> = Files.list(root).use { entries ->
        entries
            .filter { Files.isRegularFile(it) && FILE_NAME.matches(it.fileName.toString()) }
            .map { transcriptIdFrom(it.fileName.toString()) }
            .map { load(it) }
            .filter { it != null }
            .map { it!! }
            .toList()
    }.sortedByDescending { it.createdAtEpochMs }

    /** Removes the encrypted file for [id]. */
    @Synchronized
    fun delete(id: TranscriptId): Boolean = Files.deleteIfExists(target(id)) || !Files.exists(target(id))

    /**
     * Wipes the key array in place; later save or load calls on this instance no longer use the
     * original key.
     */
    override fun close() {
        key.fill(0)
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // Tag length is given in bits: 16 × 8 = 128.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * Byte.SIZE_BITS, nonce, aad))
        // getOutputSize adds the tag length when encrypting and subtracts it when decrypting, so
        // this buffer fits either direction.
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return try {
            // doFinal appends or verifies the tag; the summed count trims the buffer to bytes
            // actually produced, and a tag mismatch becomes SecurityException.
            output.copyOf(written + cipher.doFinal(output, written))
        } catch (error: InvalidCipherTextException) {
            throw SecurityException("encrypted transcript authentication failed", error)
        }
    }

    /**
     * The domain string before the raw id bytes ties each ciphertext both to this format and to
     * one id.
     */
    private fun aad(id: TranscriptId): ByteArray = AAD_DOMAIN + id.copyBytes()

    /**
     * The name depends only on the id, so saving the same id again replaces the earlier file.
     */
    private fun target(id: TranscriptId): Path = root.resolve(id.copyBytes().toHex() + FILE_SUFFIX)

    /**
     * Inverse of toHex for names already matched by FILE_NAME: a name starting "0a" gives 10 as
     * the first byte.
     */
    private fun transcriptIdFrom(name: String): TranscriptId {
        val hex = name.removeSuffix(FILE_SUFFIX)
        val bytes = hex.chunked(2)
            .map { pair -> pair.toInt(16).toByte() }
            .toByteArray()
        return TranscriptId(bytes)
    }

    private fun atomicWrite(target: Path, bytes: ByteArray) {
        Files.createDirectories(target.parent)
        // The temporary sits in the same directory so the move stays on one file system, and its
        // leading dot and .tmp suffix keep FILE_NAME from listing it.
        val temporary = target.resolveSibling(".${target.fileName}.tmp")
        Files.write(temporary, bytes)
        try {
            // Readers see the old or the new file, never a partial one; where atomic moves are
            // unsupported a plain replacing move is used.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this finds nothing; after a failed one it removes the
            // leftover temporary.
            Files.deleteIfExists(temporary)
        }
    }

    companion object {
        private const val KEY_BYTES = 32
        private const val NONCE_BYTES = 12
        private const val TAG_BYTES = 16
        private const val VERSION: Byte = 1
        private const val FILE_SUFFIX = ".ctx"
        private val FILE_NAME = Regex("[0-9a-f]{32}\\.ctx")
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'T'.code.toByte(), 'X'.code.toByte(), 'V'.code.toByte())
        private val AAD_DOMAIN = "RenbeRo encrypted transcript v1".encodeToByteArray()

        fun default(): DesktopTranscriptVault {
            // The default vault root's parent is the application root, shared with the secret
            // store.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopTranscriptVault(
                root = applicationRoot.resolve("transcript-vault-v1"),
                secretStore = DesktopSecretStores.forCurrentOs(applicationRoot),
            )
        }
    }
}
