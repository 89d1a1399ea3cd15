/*
 * Keeps the in-flight FILE offers and media of all peers in memory and mirrors them into one
 * encrypted file, so sessions can be restored after a restart. The constructor loads and decrypts
 * any existing journal, and persistenceFor gives each session an adapter that calls save and
 * remove. Each change serializes all records, seals them with ChaCha20-Poly1305 under a new random
 * nonce and writes the file. Reads and changes synchronize on the store, and a failed write rolls
 * back the one changed record.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileMedia
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.media.MediaAttachmentDescriptor
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Encrypted journal of the FILE offers in flight with each peer, so transfers resume after a
 * restart. Every change rewrites the whole journal.
 */
class DesktopFileTransferStateStore(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * The key must be the same one that sealed an existing journal, or loading fails
     * authentication in the constructor.
     */
    private val key = secretStore.loadOrCreate(KEY_NAME, KEY_BYTES)
    /**
     * Insertion-ordered, so records are written back in the order they were first saved, and a
     * re-save keeps its position.
     */
    private val records = LinkedHashMap<String, DesktopFileTransferStateRecord>()

    init {
        Files.createDirectories(root)
        // A corrupt or tampered journal makes construction throw.
        if (Files.exists(target())) readJournal().forEach { records[it.key] = it }
    }

    /** The persistence one peer's session writes through; peer ids are matched in lower case. */
    fun persistenceFor(peerIdHex: String): DesktopFileTransferPersistence {
        // hexBytes is called only to validate: input is lower-cased first, and anything that is
        // not 16 hex digits throws here rather than on the first save.
        val peer = peerIdHex.lowercase().also { it.hexBytes() }
        return object : DesktopFileTransferPersistence {
            override fun saveIncoming(offer: FileOffer, media: MediaAttachmentDescriptor?) =
                save(DesktopFileTransferStateRecord(peer, DesktopFileTransferStateDirection.INCOMING, offer, media))

            override fun saveOutgoing(offer: FileOffer, media: MediaAttachmentDescriptor?) =
                save(DesktopFileTransferStateRecord(peer, DesktopFileTransferStateDirection.OUTGOING, offer, media))

            override fun removeIncoming(fileId: FileId) = remove(peer, DesktopFileTransferStateDirection.INCOMING, fileId)

            override fun removeOutgoing(fileId: FileId) = remove(peer, DesktopFileTransferStateDirection.OUTGOING, fileId)
        }
    }

    /** Stored records of one peer, or of every peer when [peerIdHex] is null. */
    @Synchronized
    internal fun snapshot(peerIdHex: String? = null): List<DesktopFileTransferStateRecord> =
        records.values.filter { peerIdHex == null || it.peerIdHex == peerIdHex.lowercase() }

    @Synchronized
    private fun save(record: DesktopFileTransferStateRecord): Boolean {
        // The record is put before writing so persist serializes it, and the previous value is
        // kept for rollback.
        val previous = records.put(record.key, record)
        return persistOrRestore(record.key, previous)
    }

    @Synchronized
    private fun remove(peer: String, direction: DesktopFileTransferStateDirection, fileId: FileId): Boolean {
        // Built the same way as DesktopFileTransferStateRecord.key.
        val key = "$peer:${direction.code}:${fileId.copyBytes().hex()}"
        // Removing an absent record succeeds without rewriting the file.
        val previous = records.remove(key) ?: return true
        return persistOrRestore(key, previous)
    }

    /** On a failed write the in-memory map goes back to what the journal holds. */
    private fun persistOrRestore(key: String, previous: DesktopFileTransferStateRecord?): Boolean = try {
        persist()
        true
    } catch (_: Exception) {
        // For example, a failed save of a new record deletes it, and a failed re-save puts the
        // older record back.
        if (previous == null) records.remove(key) else records[key] = previous
        false
    }

    private fun persist() {
        val clear = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeInt(records.size)
                // After the record count, each record holds 8 peer-id bytes, one direction byte,
                // then the encoded offer and the encoded media as int-length-prefixed blocks.
                for (record in records.values) {
                    out.write(record.peerIdHex.hexBytes())
                    out.writeByte(record.direction.code)
                    writeBlock(out, FileProtocolCodec.encode(record.offer))
                    // Media is encoded as a FileMedia message and unwrapped on read; a zero-length
                    // block stands for no media.
                    writeBlock(out, record.media?.let { FileProtocolCodec.encode(FileMedia(it.fileId, it)) } ?: ByteArray(0))
                }
            }
        }.toByteArray()
        // Each write gets a new 12-byte nonce; one key seals every version of the journal, so
        // nonces must not repeat.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val sealed = try {
            crypt(true, nonce, clear)
        } finally {
            // The clear serialization is wiped whether or not sealing succeeds.
            clear.fill(0)
        }
        // File layout: magic bytes, one version byte, the nonce, then the ciphertext with its
        // 16-byte tag.
        atomicWrite(target(), MAGIC + VERSION + nonce + sealed)
    }

    private fun readJournal(): List<DesktopFileTransferStateRecord> {
        val stored = Files.readAllBytes(target())
        // The minimum is 4 + 1 + 12 + 16 = 33 bytes: header, nonce and the tag of an empty
        // plaintext.
        require(stored.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated FILE state journal" }
        require(stored.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && stored[MAGIC.size] == VERSION) {
            "unknown FILE state journal"
        }
        val nonceEnd = MAGIC.size + 1 + NONCE_BYTES
        // The nonce comes from the header and the rest is ciphertext plus tag; a wrong key or any
        // altered byte throws SecurityException.
        val clear = crypt(false, stored.copyOfRange(MAGIC.size + 1, nonceEnd), stored.copyOfRange(nonceEnd, stored.size))
        try {
            val input = ByteBuffer.wrap(clear)
            // The record count is bounded to 0..4096 before the list is built, so a bad count
            // cannot force a huge allocation.
            val result = List(input.int.also { require(it in 0..MAX_RECORDS) }) {
                val peer = ByteArray(PEER_ID_BYTES).also(input::get).hex()
                // An unknown direction code makes first throw NoSuchElementException.
                val direction = input.get().toInt().let { code ->
                    DesktopFileTransferStateDirection.entries.first { it.code == code }
                }
                // The casts throw if a block decodes to a different message type.
                val offer = FileProtocolCodec.decode(readBlock(input)) as FileOffer
                val media = readBlock(input).takeIf { it.isNotEmpty() }
                    ?.let { (FileProtocolCodec.decode(it) as FileMedia).descriptor }
                // The record's init checks the peer hex and the media file id again.
                DesktopFileTransferStateRecord(peer, direction, offer, media)
            }
            // Every byte must be consumed; leftover data rejects the whole journal.
            require(!input.hasRemaining()) { "trailing bytes in FILE state journal" }
            return result
        } finally {
            clear.fill(0)
        }
    }

    private fun writeBlock(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readBlock(input: ByteBuffer): ByteArray {
        val size = input.int
        // A negative length, or one larger than the bytes left, is refused before allocating.
        require(size in 0..input.remaining())
        return ByteArray(size).also(input::get)
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        // The fixed associated data ties the ciphertext to this journal format, and the 16-byte
        // tag is passed as 128 bits.
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, AAD)) }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return try {
            output.copyOf(written + cipher.doFinal(output, written))
        } catch (e: InvalidCipherTextException) {
            throw SecurityException("FILE state journal authentication failed", e)
        }
    }

    private fun target(): Path = root.resolve(FILE_NAME)

    companion object {
        private const val VERSION: Byte = 1
        private const val KEY_NAME = "file-transfer-state-v1"
        private const val KEY_BYTES = 32
        private const val NONCE_BYTES = 12
        private const val TAG_BYTES = 16
        private const val PEER_ID_BYTES = 8
        private const val MAX_RECORDS = 4096
        private const val FILE_NAME = "transfers.cofs"
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'F'.code.toByte(), 'S'.code.toByte())
        private val AAD = "ChatOffline encrypted Desktop FILE state v1".encodeToByteArray()

        fun default(): DesktopFileTransferStateStore {
            // The store directory sits beside the vault under the application root and uses the
            // secret store chosen for the current OS.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopFileTransferStateStore(
                applicationRoot.resolve("file-transfer-state-v1"),
                DesktopSecretStores.forCurrentOs(applicationRoot),
            )
        }
    }
}

/**
 * Parses exactly 16 lower-case hex digits into 8 bytes, so "0a" becomes 10; upper case or any
 * other length throws.
 */
private fun String.hexBytes(): ByteArray {
    require(length == 16 && all { it in '0'..'9' || it in 'a'..'f' })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
