/*
 * Encoding and decoding apply the same bounds, so any text that encode accepts decodes back
 * unchanged; "hi" becomes the three bytes 1, 0x68, 0x69.
 */
package app.renbero.shared.chat

/** The content of a structured chat text. */
data class StructuredChatText(val text: String)

/**
 * Wire form of [StructuredChatText]: a version byte, then the UTF-8 text of 1..4096 bytes.
 * [decode] returns null for anything malformed.
 */
object StructuredChatTextCodec {
    private const val VERSION: Byte = 1
    const val MAX_TEXT_BYTES = 4096

    fun encode(value: StructuredChatText): ByteArray {
        val text = value.text.encodeToByteArray()
        // The round-trip check refuses empty or over-long text, and also text that UTF-8 cannot
        // carry unchanged, such as a string holding a lone surrogate.
        require(text.size in 1..MAX_TEXT_BYTES && text.decodeToString() == value.text) { "invalid structured chat text" }
        return byteArrayOf(VERSION) + text
    }

    fun decode(bytes: ByteArray): StructuredChatText? = runCatching {
        // 2..4097 bytes means the version byte plus 1..4096 text bytes; any failed check here, or
        // invalid UTF-8 below, becomes null through runCatching.
        require(bytes.size in 2..MAX_TEXT_BYTES + 1 && bytes[0] == VERSION)
        StructuredChatText(bytes.copyOfRange(1, bytes.size).decodeToString(throwOnInvalidSequence = true))
    }.getOrNull()
}
