/*
 * Lays out a chat message as a fixed 46-byte header plus the body, then the signature with a
 * one-byte length. encode and encodeForSigning share unsigned, so the signed bytes are exactly the
 * sent bytes minus the signature trailer, with a domain string in front. decode reads the fields
 * in the same order and lets the message constructors repeat their size checks; any failure ends
 * in null.
 */
package app.renbero.shared.lan

import java.nio.ByteBuffer

/**
 * Wire form of [LanChatMessage]: version, kind, message id, sender, recipient, timestamp, a 32-bit
 * body length and the body, then a one-byte signature length and the signature. [decode] refuses
 * anything malformed, truncated, unsigned or followed by extra bytes.
 */
object LanChatCodec {
    private const val VERSION: Byte = 1
    private const val TEXT: Byte = 1
    private const val ACK: Byte = 2
    private const val ACTION: Byte = 3
    private const val STRUCTURED_TEXT: Byte = 4
    private val SIGNING_DOMAIN = "ChatOffline LAN chat signature v1".encodeToByteArray()

    /**
     * An unsigned message gets a zero length byte and no signature. decode refuses such a frame
     * because it requires 64 signature bytes.
     */
    fun encode(message: LanChatMessage): ByteArray =
        unsigned(message) + byteArrayOf(message.signature.size.toByte()) + message.signature

    /** The bytes a sender signs: a domain string and every field but the signature. */
    fun encodeForSigning(message: LanChatMessage): ByteArray = SIGNING_DOMAIN + unsigned(message)

    fun decode(bytes: ByteArray): LanChatMessage? = runCatching {
        val input = ByteBuffer.wrap(bytes)
        require(input.get() == VERSION)
        val kind = input.get()
        val messageId = take(input, LanChatMessage.MESSAGE_ID_BYTES)
        val sender = take(input, LanChatMessage.PEER_ID_BYTES)
        val recipient = take(input, LanChatMessage.PEER_ID_BYTES)
        val timestampMs = input.long
        val body = take(input, input.int)
        // The length byte is read unsigned, 0..255, and must then equal 64.
        val signature = take(input, input.get().toInt() and 0xff)
        require(!input.hasRemaining() && signature.size == LanChatMessage.SIGNATURE_BYTES)
        when (kind) {
            // Invalid UTF-8 in a text body throws instead of being replaced, so decode returns
            // null.
            TEXT -> LanChatMessage.Text(messageId, sender, recipient, timestampMs, body.decodeToString(throwOnInvalidSequence = true), signature)
            // Ack frames that carry any body bytes are refused.
            ACK -> LanChatMessage.Ack(messageId, sender, recipient, timestampMs, signature).also { require(body.isEmpty()) }
            ACTION -> LanChatMessage.Action(messageId, sender, recipient, timestampMs, body, signature)
            STRUCTURED_TEXT -> LanChatMessage.StructuredText(messageId, sender, recipient, timestampMs, body, signature)
            else -> error("unknown LAN chat kind")
        }
    }.getOrNull()

    private fun unsigned(message: LanChatMessage): ByteArray {
        val kind = when (message) {
            is LanChatMessage.Text -> TEXT
            is LanChatMessage.Ack -> ACK
            is LanChatMessage.Action -> ACTION
            is LanChatMessage.StructuredText -> STRUCTURED_TEXT
        }
        val body = message.body
        // The header is 2 + 16 + 8 + 8 + 8 + 4 = 46 bytes before the body. The body is read once
        // into a local because Text rebuilds it from its string on every access.
        return ByteBuffer.allocate(2 + LanChatMessage.MESSAGE_ID_BYTES + 2 * LanChatMessage.PEER_ID_BYTES + 8 + 4 + body.size)
            .put(VERSION).put(kind).put(message.messageId).put(message.senderPeerId).put(message.recipientPeerId)
            .putLong(message.timestampMs).putInt(body.size).put(body)
            .array()
    }

    // A negative or over-long length throws before anything is allocated.
    private fun take(input: ByteBuffer, count: Int): ByteArray {
        require(count in 0..input.remaining())
        return ByteArray(count).also(input::get)
    }
}
