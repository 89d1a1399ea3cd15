/*
 * Holds a fixed 16-byte array as a value id; the array is copied on the way in and out, and its
 * length is checked once, at construction.
 */
package app.renbero.shared.media

/**
 * 16-byte transcript identifier. Equality and hashing follow the bytes, and the bytes are copied
 * in and out so no caller can change an id after it was made.
 */
class TranscriptId(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    init {
        require(this.bytes.size == BYTES) { "transcript id must be $BYTES bytes" }
    }

    fun copyBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is TranscriptId && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Prints each byte as two lowercase hex digits, so the text always has 32 digits.
     */
    override fun toString(): String = "TranscriptId(${bytes.joinToString("") { "%02x".format(it) }})"

    companion object {
        const val BYTES = 16
    }
}
