package app.renbero.desktop.file

import app.renbero.shared.file.ChunkRange
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolValidation
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Encrypts a desktop-selected source into the default 8 KiB chunks without loading the file into memory.
 */
class DesktopFilePreparer(
    private val vault: DesktopFileVault,
    private val manifests: DesktopTransferManifestStore? = null,
) {
    /**
     * Generates both the random file id and the 32-byte content key for each prepared file.
     */
    private val random = SecureRandom()

    /**
     * Reads the file twice. The first pass hashes it and counts its bytes. The second pass seals
     * and stores each chunk under that hash. The manifest is saved only after every chunk is
     * stored. The returned object holds the live content key, so the caller owns it until discard
     * zeroes it.
     */
    fun prepare(
        file: File,
        onProgress: (transferred: Long, total: Long) -> Unit = { _, _ -> },
    ): PreparedDesktopFile {
        require(file.isFile && file.canRead()) { "selected file is not readable" }
        // The digest pass already stops once the total passes the limit, so a file that is too
        // large fails there before any chunk is written.
        val digest = digest(file)
        require(digest.byteCount <= MAX_FILE_BYTES) { "file exceeds 2 GiB beta limit" }
        val fileId = ByteArray(FileId.BYTES).also(random::nextBytes).let(::FileId)
        val contentKey = ByteArray(32).also(random::nextBytes)
        val chunks = FileProtocolValidation.chunkCount(digest.byteCount, CHUNK_BYTES)
        val prepared = PreparedDesktopFile(
            fileId = fileId,
            displayName = safeName(file.name),
            byteCount = digest.byteCount,
            chunkSize = CHUNK_BYTES,
            chunkCount = chunks,
            contentSha256 = digest.sha256,
            contentKey = contentKey,
        )
        // Any failure while encrypting or saving removes the chunks already written for this file
        // id and zeroes the key before rethrowing, so a failed prepare leaves no partial vault
        // entry.
        try {
            encrypt(file, prepared, onProgress)
            manifests?.save(prepared)
            return prepared
        } catch (error: Exception) {
            vault.delete(fileId)
            contentKey.fill(0)
            throw error
        }
    }

    /**
     * Zeroes the key array in place. Every holder of this same array loses the key, not just this
     * call.
     */
    fun discard(prepared: PreparedDesktopFile): Boolean {
        prepared.contentKey.fill(0)
        return vault.delete(prepared.fileId)
    }

    /**
     * Returns an empty list when the preparer was built without a manifest store.
     */
    fun restorePrepared(): List<PreparedDesktopFile> = manifests?.loadAll().orEmpty()

    fun restoreOutgoingPrepared(): List<PreparedDesktopFile> = restorePrepared()
        .filter { it.direction == DesktopTransferDirection.OUTGOING && !it.completed }

    /**
     * Binding is case-insensitive and can be repeated for the same peer. The stored copy, when
     * there is one, wins over the caller's copy, so its other flags are kept.
     */
    fun bindOutgoingPeer(prepared: PreparedDesktopFile, peerIdHex: String): PreparedDesktopFile {
        require(prepared.direction == DesktopTransferDirection.OUTGOING) { "only outgoing files bind a recipient" }
        requirePeerId(peerIdHex)
        // Check the caller's copy against the persisted manifest for the same file id and key.
        val persisted = manifests?.load(prepared.fileId)
        // Passes when no store is configured or no manifest exists yet for this id. In that case
        // the caller's copy is bound and saved as is.
        require(persisted == null || (persisted.direction == DesktopTransferDirection.OUTGOING &&
            persisted.byteCount == prepared.byteCount &&
            persisted.chunkSize == prepared.chunkSize &&
            persisted.chunkCount == prepared.chunkCount &&
            persisted.contentSha256.contentEquals(prepared.contentSha256) &&
            persisted.contentKey.contentEquals(prepared.contentKey))) {
            "prepared file does not match its encrypted manifest"
        }
        val current = persisted ?: prepared
        val normalized = peerIdHex.lowercase()
        // Once a file is bound, a different peer is refused. Rebinding to the same peer only saves
        // the manifest again.
        require(current.boundPeerIdHex == null || current.boundPeerIdHex == normalized) {
            "outgoing file is already bound to another peer"
        }
        return current.copy(boundPeerIdHex = normalized).also { manifests?.save(it) }
    }


    /**
     * Returns the updated copy even when there is no store to persist it.
     */
    fun persistPause(prepared: PreparedDesktopFile, paused: Boolean): PreparedDesktopFile {
        require(prepared.direction == DesktopTransferDirection.INCOMING) { "only incoming transfers can be paused" }
        val updated = prepared.copy(pausedByUser = paused)
        manifests?.save(updated)
        return updated
    }

    /**
     * Marks an outgoing transfer done, so restoreOutgoingPrepared no longer returns it.
     */
    fun persistCompleted(prepared: PreparedDesktopFile): PreparedDesktopFile {
        require(prepared.direction == DesktopTransferDirection.OUTGOING) {
            "only outgoing transfers await remote ACK"
        }
        val completed = prepared.copy(completed = true)
        manifests?.save(completed)
        return completed
    }

    fun availableBytes(): Long = vault.availableBytes()

    fun readSealed(prepared: PreparedDesktopFile, chunkIndex: Int): ByteArray? =
        vault.readSealed(prepared.fileId, chunkIndex)

    fun presentIndices(prepared: PreparedDesktopFile): List<Int> =
        vault.presentIndices(prepared.fileId)

    /**
     * Scans chunk indices once, skipping present runs and recording missing runs as a start and a
     * length. Example: chunkCount 6 with present {0, 1, 4} gives (2, 2) and then (5, 1). A
     * chunkCount of 0 gives an empty list.
     */
    fun missingRanges(prepared: PreparedDesktopFile): List<ChunkRange> {
        // A hash set keeps each membership test constant-time during the scan.
        val present = presentIndices(prepared).toHashSet()
        val ranges = mutableListOf<ChunkRange>()
        var index = 0
        while (index < prepared.chunkCount) {
            while (index < prepared.chunkCount && index in present) index += 1
            if (index >= prepared.chunkCount) break
            val start = index
            while (index < prepared.chunkCount && index !in present) index += 1
            ranges += ChunkRange(start, index - start)
        }
        return ranges
    }

    /**
     * The recorded peer is the offer's origin device, written as lowercase hex, so incoming
     * manifests are tied to their sender.
     */
    fun persistIncoming(
        offer: FileOffer,
        contentKey: ByteArray,
        pausedByUser: Boolean = false,
    ): PreparedDesktopFile {
        // Copy the caller's arrays so later changes to them do not reach the stored manifest.
        val prepared = PreparedDesktopFile(
            fileId = offer.fileId,
            displayName = offer.displayName,
            byteCount = offer.byteCount,
            chunkSize = offer.chunkSize,
            chunkCount = offer.chunkCount,
            contentSha256 = offer.contentSha256.copyOf(),
            contentKey = contentKey.copyOf(),
            direction = DesktopTransferDirection.INCOMING,
            boundPeerIdHex = offer.originDeviceId.toHex(),
            pausedByUser = pausedByUser,
        )
        manifests?.save(prepared)
        return prepared
    }

    /**
     * Returns the vault's result unchanged, so the caller decides how to handle rejected or
     * duplicate chunks.
     */
    fun storeIncomingChunk(
        prepared: PreparedDesktopFile,
        chunkIndex: Int,
        sealed: ByteArray,
    ): DesktopVaultPutResult =
        vault.putVerified(
            prepared.contentKey,
            prepared.fileId,
            chunkIndex,
            prepared.chunkCount,
            prepared.contentSha256,
            sealed,
        )

    /**
     * Decrypts every chunk in order and hashes the plaintext. Any missing chunk, failed open,
     * wrong total length or hash mismatch yields false rather than an exception.
     */
    fun verifyComplete(prepared: PreparedDesktopFile): Boolean {
        // A quick count check avoids decrypting anything when chunks are plainly missing.
        if (presentIndices(prepared).size != prepared.chunkCount) return false
        val digester = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        for (index in 0 until prepared.chunkCount) {
            val sealed = readSealed(prepared, index) ?: return false
            val clear = try {
                DesktopFileCrypto.open(prepared.contentKey, prepared.fileId, index, prepared.contentSha256, sealed)
            } catch (_: Exception) {
                return false
            }
            try {
                digester.update(clear)
                bytes += clear.size
            } finally {
                // Plaintext is wiped even if hashing throws.
                clear.fill(0)
            }
        }
        return bytes == prepared.byteCount && digester.digest().contentEquals(prepared.contentSha256)
    }

    private fun digest(file: File): DigestResult {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read is skipped without counting, and the loop reads again.
                    if (read == 0) continue
                    total += read
                    // Throws as soon as the running total passes 2 GiB, so oversized files are not
                    // read to the end.
                    require(total <= MAX_FILE_BYTES)
                    digest.update(buffer, 0, read)
                }
            } finally {
                // Clears the last file bytes left in the buffer once hashing ends.
                buffer.fill(0)
            }
        }
        return DigestResult(total, digest.digest())
    }

    private fun encrypt(file: File, prepared: PreparedDesktopFile, onProgress: (Long, Long) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        file.inputStream().use { input ->
            for (index in 0 until prepared.chunkCount) {
                // Each chunk is full size except the last. Example: a 20,000-byte file with
                // chunkCount 3 reads 8192, 8192, then 20000 − 16384 = 3616 bytes.
                val expected = minOf(prepared.chunkSize.toLong(), prepared.byteCount - total).toInt()
                val clear = input.readExactly(expected)
                try {
                    digest.update(clear)
                    val sealed = DesktopFileCrypto.seal(
                        prepared.contentKey,
                        prepared.fileId,
                        index,
                        prepared.contentSha256,
                        clear,
                    )
                    val stored = vault.putVerified(
                        prepared.contentKey,
                        prepared.fileId,
                        index,
                        prepared.chunkCount,
                        prepared.contentSha256,
                        sealed,
                    )
                    // Only a new store or an identical existing chunk counts as success. Any other
                    // result aborts, and prepare then cleans up.
                    require(stored is DesktopVaultPutResult.Stored || stored == DesktopVaultPutResult.AlreadyPresent) {
                        "cannot store encrypted file chunk: $stored"
                    }
                } finally {
                    clear.fill(0)
                }
                total += expected
                // Progress is reported after each stored chunk as bytes done out of the file's
                // total.
                onProgress(total, prepared.byteCount)
            }
            // A further byte after the last chunk means the file grew after it was hashed.
            require(input.read() == -1) { "file changed while preparing" }
        }
        // Hashing again during encryption catches content that changed between the two passes even
        // when the length stayed the same.
        require(total == prepared.byteCount && digest.digest().contentEquals(prepared.contentSha256)) {
            "file changed while preparing"
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked. A read of zero or end of
     * stream means the file shrank. A count of 0 returns an empty array.
     */
    private fun FileInputStream.readExactly(count: Int): ByteArray {
        val result = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val read = read(result, offset, count - offset)
            require(read > 0) { "file ended while preparing" }
            offset += read
        }
        return result
    }

    private fun safeName(raw: String): String {
        // Path separators and NUL become underscores. Blank names, "." and ".." fall back to
        // file.bin.
        val candidate = raw.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
            .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "file.bin"
        // Names are limited to 255 UTF-8 bytes; trim by characters if a pathological name expands.
        var bounded = candidate
        // Drops one character at a time until the UTF-8 form fits, so multi-byte characters are
        // never split.
        while (bounded.encodeToByteArray().size > FileProtocolValidation.MAX_NAME_BYTES) bounded = bounded.dropLast(1)
        // A name the protocol check rejects falls back to file.bin instead of failing the whole
        // prepare.
        return try {
            FileProtocolValidation.requireSafeDisplayName(bounded)
            bounded
        } catch (_: Throwable) {
            "file.bin"
        }
    }

    private data class DigestResult(val byteCount: Long, val sha256: ByteArray)

    private fun requirePeerId(peerIdHex: String) {
        /**
         * Accepts exactly 16 hex digits in either case. bindOutgoingPeer lowercases them before
         * storing.
         */
        require(peerIdHex.length == 16 && peerIdHex.all { it in "0123456789abcdefABCDEF" }) {
            "invalid desktop peer id"
        }
    }

    /**
     * Writes each byte as two lowercase hex digits.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

    companion object {
        /**
         * 8 × 1024 = 8192 bytes of plaintext per chunk.
         */
        const val CHUNK_BYTES: Int = 8 * 1024
        /**
         * 2 GiB, that is 2,147,483,648 bytes.
         */
        private const val MAX_FILE_BYTES = 2L * 1024L * 1024L * 1024L
        /**
         * The vault quota passed to DesktopFileVault by default is 4 GiB.
         */
        private const val DEFAULT_QUOTA_BYTES = 4L * 1024L * 1024L * 1024L

        /**
         * Picks a per-user data directory by operating system name. Any system not matched as mac
         * or win uses the home .local/share path.
         */
        fun defaultVaultRoot(): Path {
            val home = requireNotNull(System.getProperty("user.home"))
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> Path.of(home, "Library", "Application Support", "RenbeRo", "file-vault-v1")
                // Falls back to the home directory when LOCALAPPDATA is not set.
                os.contains("win") -> Path.of(System.getenv("LOCALAPPDATA") ?: home, "RenbeRo", "file-vault-v1")
                else -> Path.of(home, ".local", "share", "renbero", "file-vault-v1")
            }
        }

        /**
         * The vault and the manifest store share one root, so chunks and manifests for a file id
         * sit under the same directory.
         */
        fun default(): DesktopFilePreparer {
            val root = defaultVaultRoot()
            return DesktopFilePreparer(
                DesktopFileVault(root, DEFAULT_QUOTA_BYTES),
                DesktopTransferManifestStore(root, DesktopSecretStores.forCurrentOs(root)),
            )
        }

        /**
         * Gives vault access only. No manifest store is attached here.
         */
        fun defaultVault(): DesktopFileVault = DesktopFileVault(defaultVaultRoot(), DEFAULT_QUOTA_BYTES)
    }
}
