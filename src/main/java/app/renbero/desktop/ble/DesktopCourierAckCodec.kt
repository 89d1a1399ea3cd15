/*
 * Opens a sealed delivery acknowledgement and returns it only if every check passes. open derives
 * a key by Diffie-Hellman between the recipient's Noise private key and the sender's ephemeral
 * key, then decrypts the rest. decode then checks the fixed plaintext layout, that the origin
 * matches the trusted identity, the timestamp window and the Ed25519 signature. Any failure,
 * including a thrown exception, yields null. Shared secrets, keys and plaintext are zeroed after
 * use.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.DesktopNoiseCrypto
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object DesktopCourierAckCodec {
    /**
     * The first two plaintext bytes must equal MAGIC and VERSION, and the byte after the timestamp
     * must equal DELIVERY_ACK.
     */
    private const val MAGIC = 0x43
    private const val VERSION = 2
    private const val DELIVERY_ACK = 2

    /**
     * 157 = 2 header + 8 peer id + 32 Noise key + 32 signing key + 8 timestamp + 1 kind + 8
     * message id + 2 zero bytes + 64 signature.
     */
    private const val PRIVATE_ENVELOPE_BYTES = 157
    /**
     * 205 = 32-byte ephemeral key + 157 plaintext bytes + 16 further ciphertext bytes.
     */
    private const val SEALED_BYTES = 205
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1_000L
    private const val MAX_FUTURE_SKEW_MS = 5L * 60L * 1_000L

    fun open(
        sealed: ByteArray,
        recipientNoisePrivateKey: ByteArray,
        trusted: DesktopLanTrustedIdentity,
        nowMs: Long,
    ): DesktopCourierAck? {
        if (sealed.size != SEALED_BYTES || recipientNoisePrivateKey.size != 32) return null
        // The first 32 bytes carry the sender's ephemeral public key, the rest is the AEAD ciphertext.
        val shared = runCatching {
            DesktopNoiseCrypto.dh(recipientNoisePrivateKey, sealed.copyOfRange(0, 32))
        }.getOrNull() ?: return null
        // The first HKDF output is the AEAD key, used with nonce 0 and empty associated data.
        val key = DesktopNoiseCrypto.hkdf(domain, shared, 1)[0]
        shared.fill(0)
        val clear = try {
            runCatching {
                DesktopNoiseCrypto.decrypt(
                    key,
                    0L,
                    ByteArray(0),
                    sealed.copyOfRange(32, sealed.size),
                )
            }.getOrNull() ?: return null
        } finally {
            // The key is zeroed in finally, so a failed decrypt still wipes it.
            key.fill(0)
        }
        return try {
            decode(clear, trusted, nowMs)
        } finally {
            clear.fill(0)
        }
    }

    private val domain = DesktopNoiseCrypto.sha256("RenbeRo-SealedBox-v1".encodeToByteArray())

    private fun decode(
        raw: ByteArray,
        trusted: DesktopLanTrustedIdentity,
        nowMs: Long,
    ): DesktopCourierAck? {
        if (raw.size != PRIVATE_ENVELOPE_BYTES) return null
        return runCatching {
            val input = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            // runCatching is inline, so each return null here leaves decode directly.
            if ((input.get().toInt() and 0xff) != MAGIC) return null
            if ((input.get().toInt() and 0xff) != VERSION) return null
            val originPeerId = ByteArray(8).also(input::get)
            val originNoise = ByteArray(32).also(input::get)
            val originSigning = ByteArray(32).also(input::get)
            val createdAtMs = input.getLong()
            if ((input.get().toInt() and 0xff) != DELIVERY_ACK) return null
            val messageId = ByteArray(8).also(input::get)
            // The two bytes after the message id must both be zero.
            if ((input.short.toInt() and 0xffff) != 0) return null
            if (input.remaining() != 64) return null
            val signature = ByteArray(64).also(input::get)

            val fingerprint = DesktopNoiseCrypto.sha256(originNoise)
            // The peer id must equal the first 8 bytes of SHA-256 of the Noise key, and the id,
            // fingerprint and signing key must all match the trusted identity.
            if (
                !originPeerId.contentEquals(fingerprint.copyOf(8)) ||
                originPeerId.hex() != trusted.peerIdHex ||
                fingerprint.hex() != trusted.noiseFingerprint ||
                !originSigning.contentEquals(trusted.signingPublicKey)
            ) {
                return null
            }
            // With nowMs 1_000_000_000, createdAtMs from 913_600_000 to 1_000_300_000 passes.
            if (
                createdAtMs > nowMs + MAX_FUTURE_SKEW_MS ||
                createdAtMs < nowMs - MAX_AGE_MS
            ) {
                return null
            }

            // The signature covers the first 93 bytes, from the magic byte to the zero bytes.
            val signedBytes = raw.copyOf(raw.size - signature.size)
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(originSigning, 0))
            verifier.update(signedBytes, 0, signedBytes.size)
            if (!verifier.verifySignature(signature)) return null

            DesktopCourierAck(originPeerId, messageId)
        }.getOrNull()
    }
}

/**
 * Lowercase, two digits per byte, so -1 becomes "ff".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
