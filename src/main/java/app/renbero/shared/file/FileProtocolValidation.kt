/*
 * Holds the size and text limits that the file codec checks before writing an offer or media
 * message, and computes the chunk count that an offer must state.
 */
package app.renbero.shared.file

/** Limits shared by the FILE_* protocol, the desktop vault and its manifests. */
object FileProtocolValidation {
    const val MIN_CHUNK_BYTES = 1024
    const val MAX_CHUNK_BYTES = 49_152
    const val MAX_FILE_BYTES = 2L * 1024L * 1024L * 1024L
    const val MAX_NAME_BYTES = 255

    /** Chunks needed for [byteCount] bytes; an empty file has none. */
    fun chunkCount(byteCount: Long, chunkSize: Int): Int {
        require(byteCount in 0L..MAX_FILE_BYTES && chunkSize in MIN_CHUNK_BYTES..MAX_CHUNK_BYTES)
        // This is ceiling division: 100,000 bytes in 49,152-byte chunks gives (100,000 + 49,151) /
        // 49,152 = 3. The 2 GiB cap keeps the result inside Int.
        return ((byteCount + chunkSize - 1) / chunkSize).toInt()
    }

    /** A display name is a single path element: no separators, NUL or control characters. */
    fun requireSafeDisplayName(name: String) {
        // The name limit counts UTF-8 bytes, so a name made of multi-byte characters reaches it
        // with fewer than 255 characters.
        require(
            name.isNotBlank() && name != "." && name != ".." &&
                name.encodeToByteArray().size <= MAX_NAME_BYTES &&
                name.none { it == '/' || it == '\\' || it.isISOControl() }
        ) { "unsafe file display name" }
    }

    /** MIME types are 1 to 127 printable ASCII characters without spaces. */
    fun requireSafeMime(mime: String) {
        require(mime.length in 1..127 && mime.all { it.code in 0x21..0x7e }) { "invalid MIME type" }
    }
}
