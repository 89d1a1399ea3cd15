/*
 * Installs a bundled BLE helper executable at a destination path and keeps it matching the
 * source's SHA-256 hash. The source is hashed first. A regular, non-link file at the destination
 * with the same hash is only made executable and reused. Otherwise the source is copied into a
 * temporary file, checked against the hash, made executable and moved into place, and the result
 * is hashed again. Any failed check throws IllegalArgumentException.
 */
package app.renbero.desktop.ble

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

object DesktopNativeHelperMaterializer {

    fun materialize(source: Path, destination: Path): Path {
        val input = source.toAbsolutePath().normalize()
        val output = destination.toAbsolutePath().normalize()
        require(Files.isRegularFile(input, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(input)) {
            "bundled BLE helper is missing or unsafe"
        }
        val expected = sha256(input)
        Files.createDirectories(output.parent)
        if (Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(output) &&
            MessageDigest.isEqual(expected, sha256(output))
        ) {
            makeExecutable(output)
            return output
        }
        require(!Files.exists(output, LinkOption.NOFOLLOW_LINKS) || !Files.isSymbolicLink(output)) {
            "BLE helper destination is a symbolic link"
        }
        // The temporary file sits in the destination directory so the move stays on one
        // filesystem, which an atomic move needs.
        val temporary = Files.createTempFile(output.parent, ".${output.fileName}.", ".partial")
        try {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING)
            require(MessageDigest.isEqual(expected, sha256(temporary))) { "BLE helper copy hash changed" }
            makeExecutable(temporary)
            try {
                Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING)
            }
            // Hashing after the move confirms that the file now at the destination matches the
            // source.
            require(MessageDigest.isEqual(expected, sha256(output))) { "installed BLE helper hash changed" }
            return output
        } finally {
            // After a successful move the temporary path no longer exists. On failure, this
            // removes the partial copy.
            Files.deleteIfExists(temporary)
            expected.fill(0)
        }
    }

    private fun makeExecutable(path: Path) {
        // Permissions are set only on POSIX filesystems. Elsewhere the helper must already be
        // executable for the check below to pass.
        if ("posix" in path.fileSystem.supportedFileAttributeViews()) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"))
        }
        require(Files.isExecutable(path)) { "BLE helper cannot be made executable" }
    }

    private fun sha256(path: Path): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(64 * 1024)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            } finally {
                buffer.fill(0)
            }
        }
        return digest.digest()
    }
}
