/*
 * Hands out uniquely named WAV files inside one directory that is created on demand and restricted
 * to its owner, and deletes them again. createRecording and purgeAbandoned re-check the directory
 * before each use. delete and consume only act on a path whose parent is exactly that directory
 * and whose name matches VOICE_FILE, so the store never removes unrelated files. consume wraps an
 * operation so the file is deleted whether the operation returns or throws.
 */
package app.renbero.desktop.media

import app.renbero.desktop.file.DesktopFilePreparer
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.UUID

/**
 * Stores microphone recordings in a private, owner-only directory.
 *
 * Callers must delete the artifact in all completion paths.
 */
class DesktopEphemeralVoiceStore(private val directory: Path) {

    /**
     * Creating the directory first makes a fresh or removed directory work; the random UUID keeps
     * names distinct, and Files.createFile fails rather than reuse an existing path.
     */
    fun createRecording(): File {
        ensurePrivateDirectory()
        val target = directory.resolve("voice-${UUID.randomUUID()}.wav")
        Files.createFile(target)
        // Permission change is best effort: on a non-POSIX file system the call fails and
        // restrictToOwner swallows the error, leaving default permissions.
        target.restrictToOwner(false)
        return target.toFile()
    }

    /**
     * Any failure, including the require rejecting a path or name, yields false instead of
     * throwing; true means a file was actually removed.
     */
    fun delete(file: File): Boolean = runCatching {
        val target = file.toPath().toAbsolutePath().normalize()
        val root = directory.toAbsolutePath().normalize()
        // Normalizing both sides makes dir/sub/../voice-x.wav equal a root-level file, while a
        // file inside a subdirectory is refused.
        require(target.parent == root && VOICE_FILE.matches(target.fileName.toString()))
        Files.deleteIfExists(target)
    }.getOrDefault(false)

    /**
     * Runs [operation] on [file] and deletes the file afterwards. Cleanup
     * failures cannot replace the operation result.
     */
    fun <T> consume(file: File, operation: (File) -> T): T {
        val target = file.toPath().toAbsolutePath().normalize()
        val root = directory.toAbsolutePath().normalize()
        // Checked before running, so a misplaced file is neither handed to operation nor deleted.
        require(target.parent == root && VOICE_FILE.matches(target.fileName.toString())) {
            "voice artifact is outside the private recording directory"
        }
        try {
            return operation(file)
        } finally {
            // delete never throws, so cleanup cannot mask the operation's result or exception.
            delete(file)
        }
    }

    /** Removes abandoned recordings from a previous process. */
    fun purgeAbandoned(): Int {
        ensurePrivateDirectory()
        var removed = 0
        // Only successful deletions are counted; matching entries that are directories or symbolic
        // links are skipped without following the link.
        Files.newDirectoryStream(directory).use { entries ->
            entries
                .filter { VOICE_FILE.matches(it.fileName.toString()) }
                .forEach { path ->
                    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isSymbolicLink(path) &&
                        Files.deleteIfExists(path)
                    ) {
                        removed++
                    }
                }
        }
        return removed
    }

    private fun ensurePrivateDirectory() {
        Files.createDirectories(directory)
        // Rejects a path that turns out to be a link or non-directory, so permissions are never
        // applied through a link.
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(directory)) {
            "voice recording directory is not a private directory"
        }
        directory.restrictToOwner(true)
    }

    /**
     * Directories need owner execute to be traversable, giving 0700; files get 0600.
     */
    private fun Path.restrictToOwner(directory: Boolean) {
        val permissions = if (directory) {
            setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
            )
        } else {
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
        }
        runCatching { Files.setPosixFilePermissions(this, permissions) }
    }

    companion object {
        fun default(): DesktopEphemeralVoiceStore {
            val path = DesktopFilePreparer.defaultVaultRoot().resolveSibling("ephemeral-voice")
            return DesktopEphemeralVoiceStore(path)
        }
    }
}
