package app.renbero.shared.chat

import java.nio.ByteBuffer

/**
 * Wire form of [ChatActionEvent]: version, kind, event id, target id, actor, recipient, timestamp,
 * a 16-bit payload length and the payload, then a one-byte signature length and the signature.
 * [decode] refuses anything malformed, truncated, unsigned or followed by extra bytes.
 */
object ChatActionCodec {
    private const val VERSION: Byte = 1
    private val SIGNING_DOMAIN = "ChatOffline chat action signature v1".encodeToByteArray()

    fun encode(event: ChatActionEvent): ByteArray =
        unsigned(event) + byteArrayOf(event.signature.size.toByte()) + event.signature

    /** The bytes an actor signs: a domain string and every field but the signature. */
    fun encodeForSigning(event: ChatActionEvent): ByteArray = SIGNING_DOMAIN + unsigned(event)

    fun decode(bytes: ByteArray): ChatActionEvent? = runCatching {
        val input = ByteBuffer.wrap(bytes)
        require(input.get() == VERSION)
        val kind = requireNotNull(ChatActionKind.fromWire(input.get().toInt() and 0xff))
        val eventId = take(input, ChatActionEvent.EVENT_ID_BYTES)
        val target = take(input, ChatActionEvent.MESSAGE_ID_BYTES)
        val actor = take(input, ChatActionEvent.PEER_ID_BYTES)
        val recipient = take(input, ChatActionEvent.PEER_ID_BYTES)
        val timestampMs = input.long
        val payload = take(input, input.short.toInt() and 0xffff)
        val signature = take(input, input.get().toInt() and 0xff)
        require(!input.hasRemaining() && signature.size == ChatActionEvent.SIGNATURE_BYTES)
        ChatActionEvent(eventId, target, actor, recipient, timestampMs, kind, payload, signature)
    }.getOrNull()

    private fun unsigned(event: ChatActionEvent): ByteArray =
        ByteBuffer.allocate(2 + event.eventId.size + event.targetMessageId.size + 2 * ChatActionEvent.PEER_ID_BYTES + 8 + 2 + event.payload.size)
            .put(VERSION).put(event.kind.wire.toByte()).put(event.eventId).put(event.targetMessageId)
            .put(event.actorPeerId).put(event.recipientPeerId).putLong(event.timestampMs)
            .putShort(event.payload.size.toShort()).put(event.payload)
            .array()

    // A length past the end throws before anything is allocated.
    private fun take(input: ByteBuffer, count: Int): ByteArray {
        require(count <= input.remaining())
        return ByteArray(count).also(input::get)
    }
}
