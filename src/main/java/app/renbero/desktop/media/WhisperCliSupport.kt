package app.renbero.desktop.media

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** SHA-256 of a file's content as 64 lowercase hex characters. */
internal fun sha256(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().toHex()
}

/** Decodes pairs of hex digits; an odd length or a non-hex character throws. */
internal fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "hex text must have an even length" }
    return ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
}

/**
 * Reads a process stream to its end as UTF-8. More than [maxBytes] bytes is refused with
 * IllegalArgumentException, so a runaway process cannot fill memory.
 */
internal fun readLimited(input: InputStream, maxBytes: Int): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    input.use {
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            require(output.size() + read <= maxBytes) { "process output exceeds $maxBytes bytes" }
            output.write(buffer, 0, read)
        }
    }
    return output.toString(Charsets.UTF_8)
}
