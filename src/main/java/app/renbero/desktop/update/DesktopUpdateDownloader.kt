/*
 * Downloads a manifest-verified update into a new private directory under a staging root and
 * returns the verifier's installer result. download creates the directory with an "active" marker,
 * opens the artifact URL through the transport, checks the status and any Content-Length, then
 * streams the body to disk while counting and hashing it. Once size and SHA-256 match, the
 * verifier checks the staged file and the marker is rewritten as "complete". Any failure deletes
 * the installer, marker and directory.
 */
package app.renbero.desktop.update

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink

/**
 * Streams a signed installer into private staging, confirming exact size and SHA-256 before
 * repeating the installer verification gate.
 */
class DesktopUpdateDownloader(
    private val verifier: DesktopUpdateVerifier,
    private val transport: DesktopUpdateTransport,
) {
    fun download(
        update: VerifiedDesktopUpdate,
        stagingRoot: Path,
    ): VerifiedDesktopInstaller {
        val root = stagingRoot.toAbsolutePath().normalize()
        Files.createDirectories(root)
        // Checked before anything is staged, so this failure needs no cleanup; a symbolic link as
        // root is rejected.
        require(root.isDirectory(LinkOption.NOFOLLOW_LINKS) && !root.isSymbolicLink()) {
            "update staging root is not a directory"
        }
        val staging = createPrivateStagingDirectory(root)
        val stagedInstaller = staging.directory.resolve(update.artifact.fileName)
        try {
            transport.open(update.artifact.url).use { response ->
                if (response.statusCode != 200) {
                    throw IOException("update server returned HTTP ${response.statusCode}")
                }
                // A missing length is allowed, because the streamed byte count still enforces the
                // signed size. Example: signed 1000, header 999 is rejected before any byte is
                // written.
                response.contentLength?.let { length ->
                    if (length != update.artifact.bytes) {
                        throw SecurityException("update Content-Length does not match signed manifest")
                    }
                }
                streamVerifiedArtifact(response.body, stagedInstaller, update.artifact)
            }
            return verifier.verifyInstaller(update, stagedInstaller).also {
                // Written only after the verifier accepts the file; if this write fails, the catch
                // below still deletes the verified installer.
                writeMarker(staging.marker, "app.renbero.update-staging.v1 complete\n")
            }
        } catch (failure: Throwable) {
            // Cleanup errors become suppressed exceptions, so the original failure is the one
            // rethrown.
            cleanupFailedDownload(stagedInstaller, staging.marker, staging.directory)
                .forEach(failure::addSuppressed)
            throw failure
        }
    }

    private fun streamVerifiedArtifact(
        input: InputStream,
        destination: Path,
        artifact: DesktopUpdateArtifact,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        // CREATE_NEW with NOFOLLOW_LINKS fails rather than overwrite an existing file or follow a
        // link at the destination.
        FileChannel.open(
            destination,
            setOf(
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ),
        ).use { output ->
            val buffer = ByteArray(BUFFER_BYTES)
            try {
                while (true) {
                    // Checked once per chunk; the interrupt flag stays set, and the thrown
                    // exception triggers cleanup in download.
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedIOException("update download interrupted")
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    copied += read.toLong()
                    // Checked before hashing and writing, so excess bytes never reach disk.
                    // Example: signed 100000 bytes, two full 65536-byte reads give 131072 and the
                    // second chunk is rejected.
                    if (copied > artifact.bytes) throw SecurityException("update download exceeds signed size")
                    digest.update(buffer, 0, read)
                    // A channel write may take only part of the chunk, so this repeats until the
                    // chunk is drained.
                    ByteBuffer.wrap(buffer, 0, read).also { chunk ->
                        while (chunk.hasRemaining()) output.write(chunk)
                    }
                }
                if (copied != artifact.bytes) {
                    throw SecurityException("update download is shorter than signed size")
                }
                val actual = digest.digest()
                val expected = artifact.sha256.hexToBytesStrict()
                try {
                    // MessageDigest.isEqual does not stop at the first differing byte; the finally
                    // zeroes both arrays on either outcome.
                    if (!MessageDigest.isEqual(actual, expected)) {
                        throw SecurityException("downloaded update SHA-256 does not match signed manifest")
                    }
                } finally {
                    actual.fill(0)
                    expected.fill(0)
                }
                // Flushes data and metadata to storage only after size and hash pass, before the
                // verifier reads the file.
                output.force(true)
            } finally {
                buffer.fill(0)
            }
        }
    }

    private fun cleanupFailedDownload(
        installer: Path,
        marker: Path,
        directory: Path,
    ): List<Throwable> {
        val errors = mutableListOf<Throwable>()
        // Files go before the directory because deleteIfExists fails on a non-empty directory;
        // each step runs even if an earlier one failed.
        runCatching { Files.deleteIfExists(installer) }.onFailure(errors::add)
        runCatching { Files.deleteIfExists(marker) }.onFailure(errors::add)
        runCatching { Files.deleteIfExists(directory) }.onFailure(errors::add)
        return errors
    }

    private fun createPrivateStagingDirectory(root: Path): StagingPaths {
        // On POSIX file systems the directory is owner-only from creation; elsewhere it gets the
        // default permissions, with a random name after the prefix.
        val directory = if ("posix" in root.fileSystem.supportedFileAttributeViews()) {
            Files.createTempDirectory(
                root,
                ".renbero-update-",
                PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------"),
                ),
            )
        } else {
            Files.createTempDirectory(root, ".renbero-update-")
        }
        val marker = directory.resolve(".renbero-update-staging-v1")
        try {
            writeMarker(marker, "app.renbero.update-staging.v1 active\n", create = true)
            return StagingPaths(directory, marker)
        } catch (failure: Throwable) {
            runCatching { Files.deleteIfExists(marker) }.onFailure(failure::addSuppressed)
            runCatching { Files.deleteIfExists(directory) }.onFailure(failure::addSuppressed)
            throw failure
        }
    }

    private fun writeMarker(
        path: Path,
        value: String,
        create: Boolean = false,
    ) {
        // create=true demands a new file; otherwise the marker must already exist, since
        // TRUNCATE_EXISTING without CREATE fails on a missing file.
        val options =
            if (create) {
                setOf(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                )
            } else {
                setOf(
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                )
            }
        FileChannel.open(path, options).use { channel ->
            val bytes = value.encodeToByteArray()
            try {
                val buffer = ByteBuffer.wrap(bytes)
                // Loops until all bytes are written, then force(true) makes the marker durable.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            } finally {
                bytes.fill(0)
            }
        }
    }

    private data class StagingPaths(
        val directory: Path,
        val marker: Path,
    )

    private companion object {
        /**
         * Size of the read buffer, which is zeroed after streaming finishes or fails.
         */
        const val BUFFER_BYTES = 64 * 1024
    }
}
