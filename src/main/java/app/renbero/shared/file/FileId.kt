/*
 * Wraps a 16-byte file id with value semantics, so ids compare by content and work as map keys;
 * construction fails on any other length.
 */
package app.renbero.shared.file

/**
 * 16-byte file identifier. Equality and hashing follow the bytes, and the bytes are copied in and
 * out so no caller can change an id after it was made.
 */
class FileId(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    init {
        require(this.bytes.size == BYTES) { "file id must be $BYTES bytes" }
    }

    fun copyBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is FileId && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Prints the 16 bytes as 32 lowercase hex digits.
     */
    override fun toString(): String = "FileId(${bytes.joinToString("") { "%02x".format(it) }})"

    companion object {
        const val BYTES = 16
    }
}
