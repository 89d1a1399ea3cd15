/*
 * Models the four chat message kinds, which share one header and signature and each supply their
 * own body bytes. Every kind calls validate from its init, so the sizes hold for every built
 * message, including copies made with copy. Equality and hashing are declared final here, so the
 * data classes don't generate their own, and arrays compare by content.
 */
package app.renbero.shared.lan

/**
 * One signed chat message between two LAN peers. The signature covers
 * [LanChatCodec.encodeForSigning], which leaves the signature itself out, so an unsigned copy
 * carries an empty signature. Equality follows the bytes.
 */
sealed class LanChatMessage {
    /** 16 bytes: a transport id for texts, the event id for actions, the acknowledged id for acks. */
    abstract val messageId: ByteArray
    abstract val senderPeerId: ByteArray
    abstract val recipientPeerId: ByteArray
    abstract val timestampMs: Long
    /** 64 bytes, or empty while unsigned. */
    abstract val signature: ByteArray

    /** The kind's own bytes: UTF-8 text, the encoded action or structured text; empty for an ack. */
    internal abstract val body: ByteArray

    data class Text(
        override val messageId: ByteArray,
        override val senderPeerId: ByteArray,
        override val recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val text: String,
        override val signature: ByteArray,
    ) : LanChatMessage() {
        /**
         * The body is computed from the text on every access, so Text equality compares the UTF-8
         * bytes rather than the String.
         */
        override val body: ByteArray get() = text.encodeToByteArray()

        init {
            validate()
        }
    }

    data class StructuredText(
        override val messageId: ByteArray,
        override val senderPeerId: ByteArray,
        override val recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val encodedText: ByteArray,
        override val signature: ByteArray,
    ) : LanChatMessage() {
        override val body: ByteArray get() = encodedText

        init {
            validate()
        }
    }

    data class Action(
        override val messageId: ByteArray,
        override val senderPeerId: ByteArray,
        override val recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val encodedAction: ByteArray,
        override val signature: ByteArray,
    ) : LanChatMessage() {
        override val body: ByteArray get() = encodedAction

        init {
            validate()
        }
    }

    data class Ack(
        override val messageId: ByteArray,
        override val senderPeerId: ByteArray,
        override val recipientPeerId: ByteArray,
        override val timestampMs: Long,
        override val signature: ByteArray,
    ) : LanChatMessage() {
        /**
         * Always empty, which validate requires of an ack.
         */
        override val body: ByteArray get() = ByteArray(0)

        init {
            validate()
        }
    }

    /**
     * Each subclass calls this from its init, after its constructor properties are set, so body
     * and the arrays are available. The body rule rejects a Text of "" (not an ack, yet empty) and
     * passes an Ack (an ack, and empty).
     */
    protected fun validate() {
        require(messageId.size == MESSAGE_ID_BYTES) { "LAN chat message id must be $MESSAGE_ID_BYTES bytes" }
        require(senderPeerId.size == PEER_ID_BYTES && recipientPeerId.size == PEER_ID_BYTES) { "LAN peer ids must be 8 bytes" }
        // An empty signature marks an unsigned copy; any size other than 0 or 64 bytes is refused.
        require(signature.isEmpty() || signature.size == SIGNATURE_BYTES) { "LAN chat signature must be Ed25519 sized" }
        // Texts, actions and structured texts carry something; only an ack is empty.
        require((this is Ack) == body.isEmpty() && body.size <= MAX_BODY_BYTES) { "invalid LAN chat body" }
    }

    /**
     * Timestamps are compared as values, and all five parts are compared by content. zip pairs
     * them fully because two instances of one class both have five parts.
     */
    final override fun equals(other: Any?): Boolean = other is LanChatMessage && other.javaClass == javaClass &&
        timestampMs == other.timestampMs && parts().zip(other.parts()).all { (a, b) -> a.contentEquals(b) }

    /**
     * The class and timestamp are mixed into the seed, so hashing agrees with equals.
     */
    final override fun hashCode(): Int =
        parts().fold(31 * javaClass.hashCode() + timestampMs.hashCode()) { hash, part -> 31 * hash + part.contentHashCode() }

    private fun parts() = listOf(messageId, senderPeerId, recipientPeerId, body, signature)

    internal companion object {
        const val MESSAGE_ID_BYTES = 16
        const val PEER_ID_BYTES = 8
        const val SIGNATURE_BYTES = 64
        /** Leaves room for the chat header and the application byte within a 65,520-byte frame. */
        const val MAX_BODY_BYTES = 65_000
    }
}
