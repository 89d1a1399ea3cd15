/*
 * Wraps the messages of a LAN session in a two-byte header. The helper functions build the
 * matching message kind and encode it, and decode maps the type byte back to a kind. Decode runs
 * inside runCatching, so a failed size check in a message's init, a short frame or an unknown type
 * all come back as null.
 */
package app.renbero.shared.lan

/**
 * Wire form of [LanApplicationMessage]: a version byte, a type byte, then the fields back to back.
 * Identity and PairingConfirmation have fixed sizes; the other kinds carry the rest of the frame.
 * [decode] returns null for anything malformed.
 */
object LanApplicationCodec {
    private const val VERSION: Byte = 1
    private const val IDENTITY: Byte = 1
    private const val PAIRING_CONFIRMATION: Byte = 2
    private const val CHAT: Byte = 3
    private const val FILE: Byte = 4
    private const val CIRCLE: Byte = 5

    /**
     * Building the message runs its size checks, so a wrong-sized key or proof throws
     * IllegalArgumentException here instead of producing a frame.
     */
    fun identity(signingPublicKey: ByteArray, proof: ByteArray): ByteArray =
        encode(LanApplicationMessage.Identity(signingPublicKey, proof))

    fun pairingConfirmation(transcriptSha256: ByteArray, signature: ByteArray): ByteArray =
        encode(LanApplicationMessage.PairingConfirmation(transcriptSha256, signature))

    fun chat(encoded: ByteArray): ByteArray = encode(LanApplicationMessage.ChatProtocol(encoded))

    fun file(encoded: ByteArray): ByteArray = encode(LanApplicationMessage.FileProtocol(encoded))

    fun circle(encoded: ByteArray): ByteArray = encode(LanApplicationMessage.CircleProtocol(encoded))

    fun encode(message: LanApplicationMessage): ByteArray {
        val type = when (message) {
            is LanApplicationMessage.Identity -> IDENTITY
            is LanApplicationMessage.PairingConfirmation -> PAIRING_CONFIRMATION
            is LanApplicationMessage.ChatProtocol -> CHAT
            is LanApplicationMessage.FileProtocol -> FILE
            is LanApplicationMessage.CircleProtocol -> CIRCLE
        }
        // The header and each part are concatenated in order, so an Identity frame is 2 + 32 + 64
        // = 98 bytes.
        return message.parts().fold(byteArrayOf(VERSION, type)) { output, part -> output + part }
    }

    fun decode(raw: ByteArray): LanApplicationMessage? = runCatching {
        // Requiring more than two bytes means every body is non-empty, which the opaque kinds also
        // demand.
        require(raw.size > 2 && raw[0] == VERSION)
        val body = raw.copyOfRange(2, raw.size)
        // Fixed-size kinds must fill the body exactly: key or hash, then a 64-byte signature.
        fun fixed() = body.also { require(it.size == LanApplicationMessage.KEY_BYTES + LanApplicationMessage.SIGNATURE_BYTES) }
            .let { it.copyOfRange(0, LanApplicationMessage.KEY_BYTES) to it.copyOfRange(LanApplicationMessage.KEY_BYTES, it.size) }
        when (raw[1]) {
            IDENTITY -> fixed().let { (key, proof) -> LanApplicationMessage.Identity(key, proof) }
            PAIRING_CONFIRMATION -> fixed().let { (hash, signature) -> LanApplicationMessage.PairingConfirmation(hash, signature) }
            // Opaque bodies are passed through undecoded; the inner codec checks them.
            CHAT -> LanApplicationMessage.ChatProtocol(body)
            FILE -> LanApplicationMessage.FileProtocol(body)
            CIRCLE -> LanApplicationMessage.CircleProtocol(body)
            else -> error("unknown LAN application type")
        }
    }.getOrNull()
}
