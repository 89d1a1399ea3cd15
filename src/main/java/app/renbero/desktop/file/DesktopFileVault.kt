/*
 * Stores sealed file chunks on disk under a byte quota and provides the sealed-file helpers other
 * stores use. A chunk is accepted only if it opens under the file's content key, and each index
 * keeps one fixed set of sealed bytes. A byte count taken at construction and adjusted on each
 * write and delete enforces the quota. Writes go through a temporary file and a move; sealed files
 * are a 12-byte random nonce followed by ChaCha20-Poly1305 output with a 128-bit tag.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Content-addressed store of sealed chunks: `<root>/<file id hex>/<index>.chunk`. Only chunks that
 * open under the file's key are kept, and the sealed bytes held may not pass [quotaBytes].
 */
class DesktopFileVault(
    private val root: Path,
    private val quotaBytes: Long,
) {
    /**
     * Must run before usedBytes is computed, because walking a missing root throws.
     */
    init {
        Files.createDirectories(root)
    }

    /** The sealed bytes held, counted once and then kept as chunks are written and deleted. */
    private var usedBytes = heldBytes(root)

    @Synchronized
    fun putVerified(
        contentKey: ByteArray,
        fileId: FileId,
        chunkIndex: Int,
        chunkCount: Int,
        contentSha256: ByteArray,
        sealed: ByteArray,
    ): DesktopVaultPutResult {
        // An index outside the declared count is reported as a conflict before any decryption.
        if (chunkIndex !in 0 until chunkCount) return DesktopVaultPutResult.Conflict
        val clear = try {
            DesktopFileCrypto.open(contentKey, fileId, chunkIndex, contentSha256, sealed)
        } catch (_: Exception) {
            return DesktopVaultPutResult.AuthenticationFailed
        }
        // Only the plaintext length is kept; the opened bytes are zeroed at once.
        val plaintextBytes = clear.size.also { clear.fill(0) }
        return put(fileId, chunkIndex, sealed) ?: DesktopVaultPutResult.Stored(plaintextBytes)
    }

    /** Stores a chunk that was already checked; null means it was written. */
    private fun put(fileId: FileId, chunkIndex: Int, sealed: ByteArray): DesktopVaultPutResult? = try {
        val target = chunkPath(fileId, chunkIndex)
        when {
            // The same index may only ever hold the same sealed bytes.
            Files.exists(target) -> if (Files.readAllBytes(target).contentEquals(sealed)) {
                DesktopVaultPutResult.AlreadyPresent
            } else {
                DesktopVaultPutResult.Conflict
            }
            // Example: quota 1 000, 900 used and a 150-byte chunk leave 100 available, so the
            // chunk is refused.
            sealed.size > availableBytes() -> DesktopVaultPutResult.QuotaExceeded
            else -> {
                atomicWrite(target, sealed)
                // Counted only after the write succeeded; a throwing write returns IoFailure and
                // leaves the count unchanged.
                usedBytes += sealed.size
                null
            }
        }
    } catch (_: IOException) {
        DesktopVaultPutResult.IoFailure
    }

    @Synchronized
    fun readSealed(fileId: FileId, chunkIndex: Int): ByteArray? = runCatching {
        // A missing file and any read error both come back as null.
        chunkPath(fileId, chunkIndex).takeIf(Files::isRegularFile)?.let(Files::readAllBytes)
    }.getOrNull()

    @Synchronized
    fun presentIndices(fileId: FileId): List<Int> {
        val directory = root.resolve(fileId.key())
        if (!Files.isDirectory(directory)) return emptyList()
        // Names that do not match the chunk pattern, such as temporary files, are skipped, and the
        // indices come back in numeric order.
        return Files.list(directory).use { paths ->
            paths.iterator().asSequence()
                .mapNotNull { CHUNK_NAME.matchEntire(it.fileName.toString())?.groupValues?.get(1)?.toIntOrNull() }
                .sorted()
                .toList()
        }
    }

    /** Removes the file's chunks and its manifest; true once nothing of the file is left. */
    @Synchronized
    fun delete(fileId: FileId): Boolean = runCatching {
        val directory = root.resolve(fileId.key())
        if (Files.exists(directory)) {
            val held = heldBytes(directory)
            // Reverse order lists each file before the directory holding it, so directories are
            // empty when they are deleted.
            Files.walk(directory).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
            // Only chunk bytes were counted in, so only they are subtracted.
            usedBytes -= held
        }
        // Also true when the file had nothing stored.
        !Files.exists(directory)
    }.getOrDefault(false)

    /** The storage budget left: the quota less every sealed chunk held, never below zero. */
    @Synchronized
    fun availableBytes(): Long = (quotaBytes - usedBytes).coerceAtLeast(0L)

    private fun heldBytes(directory: Path): Long = Files.walk(directory).use { paths ->
        paths.filter { CHUNK_NAME.matches(it.fileName.toString()) && Files.isRegularFile(it) }
            .mapToLong(Files::size)
            .sum()
    }

    private fun chunkPath(fileId: FileId, chunkIndex: Int): Path =
        root.resolve(fileId.key()).resolve("$chunkIndex.chunk")

    private companion object {
        // No leading zeros and at most ten digits: 0.chunk and 12.chunk match, 012.chunk does not,
        // and toIntOrNull still drops values past Int range.
        val CHUNK_NAME = Regex("""(0|[1-9][0-9]{0,9})\.chunk""")
    }
}

/** Writes through a temporary sibling and a move, so readers see the old or the new bytes. */
internal fun atomicWrite(target: Path, bytes: ByteArray) {
    Files.createDirectories(target.parent)
    // A sibling in the same directory keeps the move within one file system, and the leading dot
    // keeps it out of the chunk pattern.
    val temporary = target.resolveSibling(".${target.fileName}.tmp")
    Files.write(temporary, bytes)
    try {
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        // Where the file system cannot move atomically, a plain replacing move is used instead.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // Removes a leftover temporary file when writing or moving failed; after a successful move
        // there is nothing left to delete.
        Files.deleteIfExists(temporary)
    }
}

/** Reads a file written by [writeSealedFile]; null when it is missing, throws when it was altered. */
internal fun readSealedFile(path: Path, key: ByteArray, aad: ByteArray): ByteArray? {
    if (!Files.exists(path)) return null
    val stored = Files.readAllBytes(path)
    // A 12-byte nonce plus the 16-byte tag is the smallest valid file, which is what an empty
    // plaintext seals to.
    require(stored.size >= 12 + 16) { "sealed store is truncated" }
    // A failed tag check makes the cipher throw, so altered bytes never come back as plaintext.
    return crypt(false, key, stored.copyOf(12), stored.copyOfRange(12, stored.size), aad)
}

/** Writes nonce plus ciphertext through a temporary file and an atomic move. */
internal fun writeSealedFile(path: Path, key: ByteArray, aad: ByteArray, clear: ByteArray) {
    // A new random 12-byte nonce is drawn for each write and stored in front of the ciphertext.
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = try {
        crypt(true, key, nonce, clear, aad)
    } finally {
        // The plaintext is zeroed even when sealing throws, so callers must not reuse it.
        clear.fill(0)
    }
    atomicWrite(path, nonce + sealed)
}

private fun crypt(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
    val cipher = ChaCha20Poly1305()
    cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
    val output = ByteArray(cipher.getOutputSize(input.size))
    val written = cipher.processBytes(input, 0, input.size, output, 0)
    // The output is trimmed to the bytes actually produced: sealing 100 bytes yields 116, and
    // opening those yields the 100 back.
    return output.copyOf(written + cipher.doFinal(output, written))
}
