/*
 * Encrypts up to 12,445 bytes to a recipient's 32-byte static key. seal derives a key from
 * ephemeral DH plus HKDF under a fixed domain hash and prefixes the ephemeral public key; open
 * reverses this from the recipient private key. Both zero secrets after use.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopNoiseCrypto

/**
 * Anonymous sealed box for a capped BLE write.
 *
 * The ephemeral public key is not authenticated, so senders stay anonymous
 * at this layer.
 */
object DesktopSealedBox {
    const val MAX_BYTES: Int = 12_445 + 48 // capped plaintext plus public key + AEAD tag

    fun seal(
        recipientStaticPublic: ByteArray,
        plaintext: ByteArray,
        ephemeralPrivate: ByteArray? = null,
    ): ByteArray {
        require(recipientStaticPublic.size == 32)
        require(plaintext.size <= 12_445)
        val ephemeral = ephemeralPrivate
            ?.let(DesktopNoiseCrypto::keyPairFromPrivate)
            ?: DesktopNoiseCrypto.generateKeyPair()
        val shared = DesktopNoiseCrypto.dh(ephemeral.privateKey, recipientStaticPublic)
        val key = DesktopNoiseCrypto.hkdf(domain, shared, 1)[0]
        shared.fill(0)
        try {
            val ciphertext = DesktopNoiseCrypto.encrypt(key, 0, ByteArray(0), plaintext)
            return ephemeral.publicKey + ciphertext
        } finally {
            key.fill(0)
            // A caller-supplied ephemeral private key is left intact; only a generated one is
            // wiped.
            if (ephemeralPrivate == null) ephemeral.privateKey.fill(0)
        }
    }

    fun open(recipientStaticPrivate: ByteArray, sealed: ByteArray): ByteArray? {
        // The smallest sealed value is 48 bytes: the 32-byte key plus a 16-byte tag. Any size or
        // DH failure gives null rather than an exception.
        if (recipientStaticPrivate.size != 32 || sealed.size !in 48..MAX_BYTES) return null
        val ephemeralPublic = sealed.copyOfRange(0, 32)
        val shared = runCatching {
            DesktopNoiseCrypto.dh(recipientStaticPrivate, ephemeralPublic)
        }.getOrElse { return null }
        val key = DesktopNoiseCrypto.hkdf(domain, shared, 1)[0]
        shared.fill(0)
        return try {
            runCatching {
                // A failed decrypt also yields null.
                DesktopNoiseCrypto.decrypt(key, 0, ByteArray(0), sealed.copyOfRange(32, sealed.size))
            }.getOrNull()
        } finally {
            key.fill(0)
        }
    }

    private const val TAG_BYTES = 16
    private val domain = DesktopNoiseCrypto.sha256("RenbeRo-SealedBox-v1".encodeToByteArray())
}
