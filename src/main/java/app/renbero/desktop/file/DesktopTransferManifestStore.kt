/*
 * Stores each prepared desktop transfer as an encrypted manifest file under root, in one
 * subdirectory per file id. save encodes the record into a fixed binary layout and seals it with
 * ChaCha20-Poly1305 under a lazily loaded master key and a fresh random nonce. It then writes the
 * magic bytes, version byte, nonce and ciphertext as one atomic replace; load and loadAll reverse
 * this path. The version byte selects both the associated data and the body layout, so records of
 * versions 1 and 2 still decode while save always writes version 3. The public methods are
 * synchronized on the instance, and cleartext buffers are zeroed after use.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileProtocolValidation
import java.nio.ByteBuffer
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
 * Authenticated-encryption store for desktop transfer manifests. Older manifest versions remain
 * decodable; new writes use version 3, which persists incoming pause and outgoing completion.
 */
class DesktopTransferManifestStore(
    private val root: Path,
    private val secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Loaded or created on first use, so constructing the store never touches the secret store;
     * one 32-byte key seals every record version.
     */
    private val masterKey by lazy { secretStore.loadOrCreate(MASTER_KEY_NAME, MASTER_KEY_BYTES) }

    init {
        // Created up front so loadAll can list root even before any manifest has been saved.
        Files.createDirectories(root)
    }

    @Synchronized
    fun save(prepared: PreparedDesktopFile) {
        // toWire has no value for a legacy direction, so the record is rejected here, before
        // anything is encoded or written.
        require(prepared.direction != DesktopTransferDirection.LEGACY_UNKNOWN) {
            "legacy manifest direction must be resolved before saving"
        }
        val clear = encode(prepared)
        // A fresh 12-byte nonce is drawn for every save because the same master key seals all
        // manifests.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val sealed = try {
            crypt(true, masterKey, nonce, clear, AAD_V3)
        } finally {
            // Zeroes the plaintext, which holds the content key, even when encryption throws.
            clear.fill(0)
        }
        // File layout: the magic bytes, one version byte (ByteArray plus Byte appends a single
        // byte), 12 nonce bytes, then the ciphertext with its 16-byte tag.
        atomicWrite(manifestPath(prepared.fileId), MAGIC + CURRENT_VERSION + nonce + sealed)
    }

    @Synchronized
    fun load(fileId: FileId): PreparedDesktopFile? {
        val path = manifestPath(fileId)
        // A missing file gives null. A corrupt, tampered or unknown-version file also gives null
        // through decodeStored, but read I/O errors propagate.
        if (!Files.exists(path)) return null
        return decodeStored(Files.readAllBytes(path))
    }

    /**
     * Only subdirectories of root are tried. Any whose manifest is missing, unreadable or fails to
     * decode is skipped silently, and the results are ordered by lowercased display name.
     */
    @Synchronized
    fun loadAll(): List<PreparedDesktopFile> = Files.list(root).use { paths ->
        paths.iterator().asSequence()
            .filter(Files::isDirectory)
            .mapNotNull { directory ->
                runCatching { decodeStored(Files.readAllBytes(directory.resolve(MANIFEST_NAME))) }.getOrNull()
            }
            .sortedBy { it.displayName.lowercase() }
            .toList()
    }

    private fun decodeStored(stored: ByteArray): PreparedDesktopFile? {
        // The shortest possible record is 4+1+12+16 = 33 bytes, which holds an empty plaintext;
        // anything shorter is rejected before slicing.
        if (stored.size < MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) return null
        if (!stored.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        val version = stored[MAGIC.size]
        // Each version uses its own associated data, so a record relabelled with another version
        // byte fails authentication instead of being parsed with the wrong layout.
        val aad = when (version) {
            LEGACY_VERSION -> AAD_V1
            DIRECTION_VERSION -> AAD_V2
            CURRENT_VERSION -> AAD_V3
            else -> return null
        }
        val nonceStart = MAGIC.size + 1
        val nonce = stored.copyOfRange(nonceStart, nonceStart + NONCE_BYTES)
        val sealed = stored.copyOfRange(nonceStart + NONCE_BYTES, stored.size)
        val clear = try {
            // Catches the SecurityException that crypt raises on a tag mismatch, along with any
            // other cipher error, and reports both as null.
            crypt(false, masterKey, nonce, sealed, aad)
        } catch (e: Exception) {
            return null
        }
        return try {
            decode(clear, version)
        } finally {
            clear.fill(0)
        }
    }

    private fun encode(prepared: PreparedDesktopFile): ByteArray {
        val name = prepared.displayName.encodeToByteArray()
        FileProtocolValidation.requireSafeDisplayName(prepared.displayName)
        // The name length is written as a 16-bit unsigned prefix, so the UTF-8 name may be at most
        // 65535 bytes.
        require(name.size <= UShort.MAX_VALUE.toInt())
        require(prepared.contentSha256.size == 32)
        require(prepared.contentKey.size == 32)
        // decode enforces the same two direction rules, so a record that breaks them can never
        // round-trip.
        require(!prepared.pausedByUser || prepared.direction == DesktopTransferDirection.INCOMING) {
            "only incoming desktop transfers can persist pause"
        }
        require(!prepared.completed || prepared.direction == DesktopTransferDirection.OUTGOING) {
            "only outgoing desktop transfers persist completion"
        }
        // The peer id must be exactly 16 hex characters, which yield 8 bytes; they are written
        // only when the bound-peer flag is set.
        val boundPeer = prepared.boundPeerIdHex?.let { hexBytes(it, EXACT_PEER_ID_HEX) }
        // For example, a bound, paused incoming transfer gets flags 0x01 or 0x02 = 0x03.
        var flags = 0
        if (boundPeer != null) flags = flags or FLAG_BOUND_PEER
        if (prepared.pausedByUser) flags = flags or FLAG_PAUSED
        if (prepared.completed) flags = flags or FLAG_COMPLETED
        // The total counts the fixed fields, one direction byte, one flags byte, the optional 8
        // peer bytes and the 2-byte name length, so the buffer fills exactly and array() returns
        // no slack.
        val header = FileId.BYTES + Long.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES + 32 + 32 + 1 + 1 +
            (boundPeer?.size ?: 0) + UShort.SIZE_BYTES
        return ByteBuffer.allocate(header + name.size)
            .put(prepared.fileId.copyBytes())
            .putLong(prepared.byteCount)
            .putInt(prepared.chunkSize)
            .putInt(prepared.chunkCount)
            .put(prepared.contentSha256)
            .put(prepared.contentKey)
            .put(prepared.direction.toWire())
            .put(flags.toByte())
            .apply { boundPeer?.let(::put) }
            .putShort(name.size.toShort())
            .put(name)
            .array()
    }

    /**
     * A failed require, a buffer underflow, invalid UTF-8 or an unknown direction byte all become
     * null here instead of an exception.
     */
    private fun decode(clear: ByteArray, version: Byte): PreparedDesktopFile? = runCatching {
        // Version 1 has no direction byte, version 2 adds one, and version 3 also adds the flags
        // byte; the size check counts these plus the 2-byte name length.
        val directionBytes = if (version == LEGACY_VERSION) 0 else 1
        val recoveryBytes = if (version == CURRENT_VERSION) 1 else 0
        require(clear.size >= 96 + directionBytes + recoveryBytes + 2)
        val buffer = ByteBuffer.wrap(clear)
        val fileId = ByteArray(FileId.BYTES).also(buffer::get).let(::FileId)
        val byteCount = buffer.long
        val chunkSize = buffer.int
        val chunkCount = buffer.int
        val hash = ByteArray(32).also(buffer::get)
        val key = ByteArray(32).also(buffer::get)
        // Version 1 records decode as LEGACY_UNKNOWN, which save refuses, so a caller must resolve
        // the direction before saving such a record again.
        val direction = if (version == LEGACY_VERSION) DesktopTransferDirection.LEGACY_UNKNOWN else buffer.get().directionFromWire()
        val boundPeerIdHex: String?
        val pausedByUser: Boolean
        val completed: Boolean
        if (version == CURRENT_VERSION) {
            val flags = buffer.get().toInt() and 0xFF
            // Any bit outside the three known flags rejects the record.
            require((flags and (FLAG_BOUND_PEER or FLAG_PAUSED or FLAG_COMPLETED).inv()) == 0)
            boundPeerIdHex = if ((flags and FLAG_BOUND_PEER) != 0) {
                // Checks that the 8 peer bytes and the name-length short still fit in what
                // remains.
                require(buffer.remaining() >= PEER_ID_BYTES + Short.SIZE_BYTES)
                ByteArray(PEER_ID_BYTES).also(buffer::get).toHex()
            } else null
            pausedByUser = (flags and FLAG_PAUSED) != 0
            completed = (flags and FLAG_COMPLETED) != 0
            require(!pausedByUser || direction == DesktopTransferDirection.INCOMING)
            require(!completed || direction == DesktopTransferDirection.OUTGOING)
        } else {
            boundPeerIdHex = null
            pausedByUser = false
            completed = false
        }
        // The mask undoes sign extension: a 40000-byte name is stored as the short -25536 and
        // reads back as 40000.
        val nameSize = buffer.short.toInt() and 0xFFFF
        // The name must consume exactly the rest of the buffer, so any trailing bytes reject the
        // record.
        require(nameSize == buffer.remaining())
        val displayName = ByteArray(nameSize).also(buffer::get).decodeToString(throwOnInvalidSequence = true)
        FileProtocolValidation.requireSafeDisplayName(displayName)
        require(byteCount in 0L..FileProtocolValidation.MAX_FILE_BYTES)
        require(chunkSize in FileProtocolValidation.MIN_CHUNK_BYTES..FileProtocolValidation.MAX_CHUNK_BYTES)
        // The stored chunk count must equal the value recomputed from byteCount and chunkSize;
        // inconsistent fields reject the record.
        require(chunkCount == FileProtocolValidation.chunkCount(byteCount, chunkSize))
        PreparedDesktopFile(
            fileId = fileId,
            displayName = displayName,
            byteCount = byteCount,
            chunkSize = chunkSize,
            chunkCount = chunkCount,
            contentSha256 = hash,
            contentKey = key,
            direction = direction,
            boundPeerIdHex = boundPeerIdHex,
            pausedByUser = pausedByUser,
            completed = completed,
        )
    }.getOrNull()

    private fun crypt(
        encrypt: Boolean,
        key: ByteArray,
        nonce: ByteArray,
        input: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The tag length is given in bits: 16 * 8 = 128.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * Byte.SIZE_BITS, nonce, aad))
        // getOutputSize adds the tag when encrypting and subtracts it when decrypting; copyOf then
        // trims the result to the bytes actually written.
        val output = ByteArray(cipher.getOutputSize(input.size))
        var written = cipher.processBytes(input, 0, input.size, output, 0)
        written += try {
            cipher.doFinal(output, written)
        } catch (error: InvalidCipherTextException) {
            // decodeStored turns this authentication failure into a null result.
            throw SecurityException("desktop transfer manifest authentication failed", error)
        }
        return output.copyOf(written)
    }

    /**
     * The directory name is the lowercase hex of the file id bytes.
     */
    private fun manifestPath(fileId: FileId): Path = root.resolve(fileId.copyBytes().toHex()).resolve(MANIFEST_NAME)

    private fun atomicWrite(target: Path, bytes: ByteArray) {
        Files.createDirectories(target.parent)
        // The temporary file sits in the target's own directory, so the move stays on one
        // filesystem. Its fixed name is shared by saves for the same id, and synchronized save
        // serializes those within this instance.
        val temporary = target.resolveSibling(".$MANIFEST_NAME.tmp")
        Files.write(temporary, bytes)
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // Where the filesystem cannot move atomically, this falls back to a plain replacing
            // move.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file is already gone; after a failed one it is
            // removed so no stale copy remains.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Writes two lowercase hex digits per byte; for example, byte -1 formats as "ff".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

    private fun hexBytes(hex: String, exactCharacters: Int): ByteArray {
        require(hex.length == exactCharacters && hex.all { it in "0123456789abcdefABCDEF" }) {
            "invalid desktop manifest peer binding"
        }
        // Converts each pair of characters to one byte; for example, "0a" gives 10.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * These wire values must match directionFromWire, or saved records would decode with the wrong
     * direction.
     */
    private fun DesktopTransferDirection.toWire(): Byte = when (this) {
        DesktopTransferDirection.OUTGOING -> 1
        DesktopTransferDirection.INCOMING -> 2
        DesktopTransferDirection.LEGACY_UNKNOWN ->
            error("legacy manifest direction has no schema-v2 wire value")
    }

    /**
     * Any other byte throws, which decode's runCatching turns into a null record.
     */
    private fun Byte.directionFromWire(): DesktopTransferDirection = when (toInt()) {
        1 -> DesktopTransferDirection.OUTGOING
        2 -> DesktopTransferDirection.INCOMING
        else -> error("unsupported desktop transfer direction")
    }

    private companion object {
        val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'F'.code.toByte(), 'M'.code.toByte())
        val AAD_V1 = "RenbeRo desktop transfer manifest v1".encodeToByteArray()
        val AAD_V2 = "ChatOffline desktop transfer manifest v2".encodeToByteArray()
        val AAD_V3 = "ChatOffline desktop transfer manifest v3".encodeToByteArray()
        /**
         * These values are the version byte written right after the magic bytes; decodeStored
         * accepts only these three.
         */
        const val LEGACY_VERSION = 1.toByte()
        const val DIRECTION_VERSION = 2.toByte()
        const val CURRENT_VERSION = 3.toByte()
        const val NONCE_BYTES = 12
        const val TAG_BYTES = 16
        const val MASTER_KEY_BYTES = 32
        const val MASTER_KEY_NAME = "transfer-vault-master-v1"
        const val MANIFEST_NAME = "manifest.cfm"
        const val PEER_ID_BYTES = 8
        /**
         * Twice PEER_ID_BYTES, since each byte takes two hex characters.
         */
        const val EXACT_PEER_ID_HEX = 16
        /**
         * These are the only bits allowed in the version 3 flags byte; decode rejects any other
         * bit.
         */
        const val FLAG_BOUND_PEER = 0x01
        const val FLAG_PAUSED = 0x02
        const val FLAG_COMPLETED = 0x04
    }
}
