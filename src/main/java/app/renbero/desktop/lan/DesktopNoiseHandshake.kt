/*
 * Runs a three-message Noise XX handshake for either role and, once it completes, derives a pair
 * of transport ciphers. DesktopNoiseHandshake follows the message pattern, while
 * DesktopNoiseSymmetric holds the chaining key, handshake hash and current cipher that every step
 * feeds. Calls must alternate in XX order: the initiator writes, reads, then writes; the responder
 * reads, writes, then reads. messageIndex names the next expected message, and after the third
 * message both sides set complete, which blocks write and read and allows split.
 */
package app.renbero.desktop.lan

/**
 * Each instance drives one handshake; once complete is set, only split, remoteStatic and
 * handshakeHash stay usable.
 */
class DesktopNoiseHandshake(
    private val role: DesktopNoiseRole,
    private val localStatic: DesktopNoiseCrypto.KeyPair,
    private val keyGenerator: () -> DesktopNoiseCrypto.KeyPair = DesktopNoiseCrypto::generateKeyPair
) {
    private val symmetric = DesktopNoiseSymmetric(PROTOCOL_NAME)
    private var localEphemeral: DesktopNoiseCrypto.KeyPair? = null
    private var remoteEphemeral: ByteArray? = null
    private var remoteStatic: ByteArray? = null
    /**
     * Index of the next message, from 0 to 2; 3 means every message has been handled.
     */
    private var messageIndex = 0
    private var complete = false

    init {
        // Empty prologue
        symmetric.mixHash(ByteArray(0))
    }

    /**
     * Picks the step from role plus messageIndex, so a write made out of turn throws instead of
     * emitting bytes.
     */
    fun write(payload: ByteArray = ByteArray(0)): ByteArray {
        check(!complete)
        val output = ArrayList<Byte>(128)
        when (role) {
            DesktopNoiseRole.INITIATOR -> when (messageIndex) {
                // -> e
                0 -> {
                    val ephemeral = keyGenerator().also { localEphemeral = it }
                    output += ephemeral.publicKey.asList()
                    symmetric.mixHash(ephemeral.publicKey)
                    // No Diffie-Hellman result has been mixed in yet, so this payload uses the
                    // cipher built from a null key.
                    output += symmetric.encryptAndHash(payload).asList()
                    messageIndex = 1
                }
                // -> s, se
                2 -> {
                    output += symmetric.encryptAndHash(localStatic.publicKey).asList()
                    // se from the initiator's side, computed from its static key and the
                    // responder's ephemeral; the responder matches it when reading the third
                    // message.
                    symmetric.mixKey(DesktopNoiseCrypto.dh(localStatic.privateKey, requireNotNull(remoteEphemeral)))
                    output += symmetric.encryptAndHash(payload).asList()
                    messageIndex = 3
                    complete = true
                }
                else -> error("unexpected initiator Noise write")
            }
            DesktopNoiseRole.RESPONDER -> when (messageIndex) {
                // <- e, ee, s, es
                1 -> {
                    val ephemeral = keyGenerator().also { localEphemeral = it }
                    output += ephemeral.publicKey.asList()
                    symmetric.mixHash(ephemeral.publicKey)
                    // ee, computed from both ephemerals, so the static key that follows is sealed
                    // under a fresh secret.
                    symmetric.mixKey(DesktopNoiseCrypto.dh(ephemeral.privateKey, requireNotNull(remoteEphemeral)))
                    output += symmetric.encryptAndHash(localStatic.publicKey).asList()
                    // es from the responder's side, computed from its static key and the
                    // initiator's ephemeral; the initiator gets the same value from its ephemeral
                    // and this static key.
                    symmetric.mixKey(DesktopNoiseCrypto.dh(localStatic.privateKey, requireNotNull(remoteEphemeral)))
                    output += symmetric.encryptAndHash(payload).asList()
                    messageIndex = 2
                }
                else -> error("unexpected responder Noise write")
            }
        }
        return output.toByteArray()
    }

    fun read(message: ByteArray): ByteArray {
        check(!complete)
        // An empty message is rejected, since every step must take at least a key or a tag.
        require(message.isNotEmpty())
        var offset = 0
        // take throws IllegalArgumentException on short input, and it moves offset only after the
        // bounds check passes.
        fun take(count: Int): ByteArray {
            if (offset + count > message.size) throw IllegalArgumentException("truncated Noise message")
            return message.copyOfRange(offset, offset + count).also { offset += count }
        }
        // Whatever follows the fixed fields is treated as the sealed payload.
        fun rest() = message.copyOfRange(offset, message.size).also { offset = message.size }
        return when (role) {
            DesktopNoiseRole.INITIATOR -> {
                check(messageIndex == 1)
                remoteEphemeral = take(DesktopNoiseCrypto.KEY_BYTES)
                symmetric.mixHash(requireNotNull(remoteEphemeral))
                symmetric.mixKey(DesktopNoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, requireNotNull(remoteEphemeral)))
                // Encrypted static key: 32-byte key plus 16-byte tag
                remoteStatic = symmetric.decryptAndHash(take(48))
                symmetric.mixKey(DesktopNoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, requireNotNull(remoteStatic)))
                symmetric.decryptAndHash(rest()).also { messageIndex = 2 }
            }
            DesktopNoiseRole.RESPONDER -> when (messageIndex) {
                0 -> {
                    remoteEphemeral = take(DesktopNoiseCrypto.KEY_BYTES)
                    symmetric.mixHash(requireNotNull(remoteEphemeral))
                    symmetric.decryptAndHash(rest()).also { messageIndex = 1 }
                }
                2 -> {
                    // Same 48-byte sealed static key as the initiator reads, here decrypted under
                    // the key that ee and es produced.
                    remoteStatic = symmetric.decryptAndHash(take(48))
                    symmetric.mixKey(DesktopNoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, requireNotNull(remoteStatic)))
                    symmetric.decryptAndHash(rest()).also { messageIndex = 3; complete = true }
                }
                else -> error("unexpected responder Noise read")
            }
        }
    }

    /**
     * Both sides derive the ciphers in the same order, so callers must choose sending and
     * receiving by role.
     */
    fun split(): Pair<DesktopNoiseCipher, DesktopNoiseCipher> {
        check(complete)
        return symmetric.split()
    }

    /**
     * Returns a copy so callers cannot change the stored key.
     */
    fun remoteStatic(): ByteArray = requireNotNull(remoteStatic).copyOf()
    fun handshakeHash(): ByteArray = symmetric.hash()

    private companion object {
        const val PROTOCOL_NAME = "Noise_XX_25519_ChaChaPoly_SHA256"
    }
}

/**
 * Keeps the shared running state; every call mutates it, so call order must match on both peers.
 */
private class DesktopNoiseSymmetric(protocolName: String) {
    private var cipher = DesktopNoiseCipher(null)
    private var chainingKey: ByteArray
    private var handshakeHash: ByteArray

    init {
        // Names up to 32 bytes are zero-padded, longer ones are hashed
        val name = protocolName.encodeToByteArray()
        // The protocol name has 32 ASCII bytes, so it is copied in as is and fills all 32 bytes
        // without hashing.
        handshakeHash = if (name.size <= 32) ByteArray(32).also(name::copyInto) else DesktopNoiseCrypto.sha256(name)
        chainingKey = handshakeHash.copyOf()
    }

    fun mixHash(bytes: ByteArray) {
        handshakeHash = DesktopNoiseCrypto.sha256(handshakeHash + bytes)
    }

    fun mixKey(bytes: ByteArray) {
        // The first HKDF output becomes the new chaining key and the second keys a fresh cipher
        // that replaces the old one.
        val output = DesktopNoiseCrypto.hkdf(chainingKey, bytes, 2)
        chainingKey = output[0]
        cipher = DesktopNoiseCipher(output[1])
    }

    /**
     * The handshake hash is the associated data, and it is the ciphertext that is mixed back in,
     * as decryptAndHash does too.
     */
    fun encryptAndHash(clear: ByteArray): ByteArray = cipher.encrypt(handshakeHash, clear).also(::mixHash)
    fun decryptAndHash(sealed: ByteArray): ByteArray = cipher.decrypt(handshakeHash, sealed).also { mixHash(sealed) }

    fun split(): Pair<DesktopNoiseCipher, DesktopNoiseCipher> {
        // HKDF over empty input gives the two final transport keys.
        val output = DesktopNoiseCrypto.hkdf(chainingKey, ByteArray(0), 2)
        return DesktopNoiseCipher(output[0]) to DesktopNoiseCipher(output[1])
    }

    fun hash(): ByteArray = handshakeHash.copyOf()
}
