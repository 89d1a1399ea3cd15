/*
 * Models the five kinds of application message in a LAN session: two fixed-size signed kinds, and
 * three opaque wrappers around payloads of other codecs. Each kind exposes its fields as parts;
 * the codec concatenates the parts, and equality and hashing compare them by content.
 */
package app.renbero.shared.lan

/**
 * One message inside an authenticated LAN session. Equality follows the bytes; each kind checks
 * its sizes when built, so a message that exists always encodes.
 */
sealed class LanApplicationMessage {
    /** The fields in wire order, compared by content in equals. */
    internal abstract fun parts(): List<ByteArray>

    /** The sender's Ed25519 signing key and its proof over both peer ids. */
    class Identity(val signingPublicKey: ByteArray, val proof: ByteArray) : LanApplicationMessage() {
        init {
            require(signingPublicKey.size == KEY_BYTES && proof.size == SIGNATURE_BYTES)
        }

        override fun parts() = listOf(signingPublicKey, proof)
    }

    /** The sender's signature over the Noise transcript hash, sent once the SAS was confirmed. */
    class PairingConfirmation(val transcriptSha256: ByteArray, val signature: ByteArray) : LanApplicationMessage() {
        init {
            require(transcriptSha256.size == KEY_BYTES && signature.size == SIGNATURE_BYTES)
        }

        override fun parts() = listOf(transcriptSha256, signature)
    }

    /** A [LanChatCodec] message. */
    class ChatProtocol(encoded: ByteArray) : Opaque(encoded)

    /** A FILE_* protocol message. */
    class FileProtocol(encoded: ByteArray) : Opaque(encoded)

    /** An encoded Circle object. */
    class CircleProtocol(encoded: ByteArray) : Opaque(encoded)

    /** A non-empty payload that the session hands to its own codec. */
    sealed class Opaque(val encoded: ByteArray) : LanApplicationMessage() {
        /**
         * An empty payload would give a two-byte frame, which LanApplicationCodec.decode refuses.
         */
        init {
            require(encoded.isNotEmpty())
        }

        override fun parts() = listOf(encoded)
    }

    /**
     * The class check keeps kinds with identical bytes apart, such as a ChatProtocol and a
     * FileProtocol with the same payload. Within one kind, the parts line up one to one.
     */
    final override fun equals(other: Any?): Boolean = other is LanApplicationMessage &&
        other.javaClass == javaClass && parts().zip(other.parts()).all { (a, b) -> a.contentEquals(b) }

    /**
     * The hash is seeded with the class, so it follows the same rules as equals.
     */
    final override fun hashCode(): Int = parts().fold(javaClass.hashCode()) { hash, part -> 31 * hash + part.contentHashCode() }

    internal companion object {
        const val KEY_BYTES = 32
        const val SIGNATURE_BYTES = 64
    }
}
