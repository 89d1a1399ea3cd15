package app.renbero.shared.chat

import java.nio.ByteBuffer

/**
 * One signed action of [actorPeerId] on a message of its conversation with [recipientPeerId]. The
 * signature covers [ChatActionCodec.encodeForSigning], so an unsigned copy carries an empty
 * signature. Each event checks its sizes and its payload when built; equality follows the bytes.
 */
data class ChatActionEvent(
    val eventId: ByteArray,
    val targetMessageId: ByteArray,
    val actorPeerId: ByteArray,
    val recipientPeerId: ByteArray,
    val timestampMs: Long,
    val kind: ChatActionKind,
    val payload: ByteArray,
    val signature: ByteArray,
) {
    init {
        require(eventId.size == EVENT_ID_BYTES && targetMessageId.size == MESSAGE_ID_BYTES) { "invalid chat action id" }
        require(actorPeerId.size == PEER_ID_BYTES && recipientPeerId.size == PEER_ID_BYTES) { "chat action peer ids must be 8 bytes" }
        require(timestampMs >= 0) { "invalid chat action time" }
        require(signature.isEmpty() || signature.size == SIGNATURE_BYTES) { "chat action signature must be Ed25519 sized" }
        require(validPayload()) { "invalid $kind payload" }
    }

    private fun validPayload(): Boolean = when (kind) {
        ChatActionKind.EDIT_TEXT -> payload.isText(MAX_TEXT_BYTES)
        ChatActionKind.DELETE_FOR_EVERYONE -> payload.isEmpty()
        ChatActionKind.REACTION_SET, ChatActionKind.REACTION_REMOVE -> payload.isText(MAX_REACTION_BYTES)
        ChatActionKind.PIN_STATE -> payload.size == 1 && payload[0] in 0..1
        ChatActionKind.DISAPPEARING_POLICY -> payload.size == Long.SIZE_BYTES && ByteBuffer.wrap(payload).long >= 0
    }

    // Non-empty UTF-8 that reads back unchanged and holds no NUL.
    private fun ByteArray.isText(max: Int): Boolean = size in 1..max &&
        runCatching { decodeToString(throwOnInvalidSequence = true) }.getOrNull()?.contains('\u0000') == false

    override fun equals(other: Any?): Boolean = other is ChatActionEvent && timestampMs == other.timestampMs &&
        kind == other.kind && parts().zip(other.parts()).all { (a, b) -> a.contentEquals(b) }

    override fun hashCode(): Int =
        parts().fold(31 * kind.hashCode() + timestampMs.hashCode()) { hash, part -> 31 * hash + part.contentHashCode() }

    private fun parts() = listOf(eventId, targetMessageId, actorPeerId, recipientPeerId, payload, signature)

    companion object {
        const val EVENT_ID_BYTES = 16
        const val MESSAGE_ID_BYTES = 16
        const val PEER_ID_BYTES = 8
        const val SIGNATURE_BYTES = 64
        const val MAX_TEXT_BYTES = 4096
        const val MAX_REACTION_BYTES = 64
    }
}

/** The target id an action names for the 16-byte logical id of a chat message. */
fun chatActionTargetMessageId(logicalMessageId: ByteArray): ByteArray {
    require(logicalMessageId.size == ChatActionEvent.MESSAGE_ID_BYTES) { "chat logical message id must be 16 bytes" }
    return logicalMessageId.copyOf()
}

/** The logical message id an action target names, or null when it names none. */
fun chatActionLogicalMessageId(targetMessageId: ByteArray?): ByteArray? =
    targetMessageId?.takeIf { it.size == ChatActionEvent.MESSAGE_ID_BYTES }?.copyOf()
