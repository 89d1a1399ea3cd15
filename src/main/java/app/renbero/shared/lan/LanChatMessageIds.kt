/*
 * Maps between the two 16-byte forms of a text's id: a transport form that carries a tag derived
 * from the first 8 bytes, and a logical form padded with zeros. Checking the tag lets
 * lanChatLogicalMessageId accept only these two forms.
 */
package app.renbero.shared.lan

import java.security.MessageDigest

private val TRANSPORT_TAG_DOMAIN = "ChatOffline LAN chat transport id v1".encodeToByteArray()

/**
 * The 16-byte id a text travels under: the 8-byte logical id followed by an 8-byte tag derived
 * from it, so a receiver can tell a transport id from any other 16 bytes.
 */
fun lanChatTransportMessageId(messageId: ByteArray): ByteArray {
    require(messageId.size == 8) { "LAN chat logical id must be 8 bytes" }
    return messageId + transportTag(messageId)
}

/**
 * The 16-byte logical id that both peers file a text under: the first 8 bytes followed by 8 zero
 * bytes. A transport id and a logical id both map to it, so the sender (who keeps the transport id)
 * and the receiver (who keeps the logical id) name the same message. Returns null for any other
 * input.
 */
fun lanChatLogicalMessageId(messageId: ByteArray): ByteArray? {
    if (messageId.size != LanChatMessage.MESSAGE_ID_BYTES) return null
    val head = messageId.copyOf(8)
    val tail = messageId.copyOfRange(8, 16)
    // A zero tail is already logical. Any other tail must equal the tag recomputed from the head,
    // so arbitrary 16 bytes are rejected.
    if (tail.any { it != 0.toByte() } && !tail.contentEquals(transportTag(head))) return null
    return head + ByteArray(8)
}

private fun transportTag(head: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(TRANSPORT_TAG_DOMAIN + head).copyOf(8)
