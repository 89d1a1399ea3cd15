/*
 * Builds, parses and checks signed private envelopes in a fixed big-endian layout. create writes
 * the header and body, then appends an Ed25519 signature from the local identity over all of those
 * bytes. decode checks size, magic, version, type, length, the noise-derived peer id and the
 * signature, and returns null on any mismatch. accepts then matches a decoded envelope against a
 * trusted identity and a time window.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.DesktopNoiseCrypto
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.nio.ByteBuffer
import java.nio.ByteOrder

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

object DesktopPrivateEnvelopeCodec {
    const val MAGIC = 0x43
    const val VERSION = 2
    const val MAX_BODY_BYTES = 12 * 1024
    const val SIGNATURE_BYTES = 64
    /**
     * Magic, version, peer id, noise key, signing key, timestamp, type, message id and body length
     * come to 93 bytes, so MIN_BYTES is 157 and MAX_BYTES is 12445.
     */
    const val FIXED_UNSIGNED_BYTES = 1 + 1 + 8 + 32 + 32 + 8 + 1 + 8 + 2
    const val MIN_BYTES = FIXED_UNSIGNED_BYTES + SIGNATURE_BYTES
    const val MAX_BYTES = MIN_BYTES + MAX_BODY_BYTES

    fun create(
        identity: DesktopLanIdentity,
        createdAtMs: Long,
        type: DesktopPrivateMessageType,
        messageId: ByteArray,
        body: ByteArray = ByteArray(0),
    ): ByteArray {
        // 12288 is below the signed short limit, so the later toShort keeps the body length
        // intact.
        require(createdAtMs >= 0 && messageId.size == 8 && body.size <= MAX_BODY_BYTES)
        val unsigned = ByteBuffer.allocate(FIXED_UNSIGNED_BYTES + body.size).order(ByteOrder.BIG_ENDIAN)
            .put(MAGIC.toByte()).put(VERSION.toByte())
            .put(identity.peerId).put(identity.noisePublicKey()).put(identity.signingPublicKey)
            .putLong(createdAtMs).put(type.code.toByte()).put(messageId)
            .putShort(body.size.toShort()).put(body).array()
        // The signature goes last, so decode can drop the final 64 bytes to recover the signed
        // part.
        return unsigned + identity.sign(unsigned)
    }

    fun decode(raw: ByteArray): DesktopPrivateEnvelope? {
        if (raw.size !in MIN_BYTES..MAX_BYTES) return null
        // Any exception while parsing or building the verifier makes decode return null.
        return runCatching {
            val buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            if (buffer.get().toInt() and 0xff != MAGIC || buffer.get().toInt() and 0xff != VERSION) return null
            val origin = ByteArray(8).also(buffer::get)
            val noise = ByteArray(32).also(buffer::get)
            val signing = ByteArray(32).also(buffer::get)
            val createdAt = buffer.long
            val type = DesktopPrivateMessageType.from(buffer.get().toInt() and 0xff) ?: return null
            val messageId = ByteArray(8).also(buffer::get)
            val bodySize = buffer.short.toInt() and 0xffff
            // The declared length must leave exactly 64 signature bytes; for example, a bodySize
            // of 10 needs 74 bytes remaining.
            if (bodySize > MAX_BODY_BYTES || buffer.remaining() != bodySize + SIGNATURE_BYTES) return null
            val body = ByteArray(bodySize).also(buffer::get)
            val signature = ByteArray(SIGNATURE_BYTES).also(buffer::get)
            // The peer id must equal the first 8 bytes of the SHA-256 of the noise key, which ties
            // the id to that key.
            val expectedPeer = DesktopNoiseCrypto.sha256(noise).copyOf(8)
            if (!origin.contentEquals(expectedPeer)) return null
            val unsigned = raw.copyOf(raw.size - SIGNATURE_BYTES)
            val signer = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(signing, 0))
                update(unsigned, 0, unsigned.size)
            }
            // This verifies with the signing key carried inside the envelope, so trusting that key
            // is left to accepts.
            if (!signer.verifySignature(signature)) return null
            DesktopPrivateEnvelope(origin, noise, signing, createdAt, type, messageId, body, signature)
        }.getOrNull()
    }

    /**
     * True only when createdAtMs lies between nowMs minus maxAgeMs and nowMs plus maxFutureSkewMs
     * (by default 24 hours back and 5 minutes ahead). The peer id, noise fingerprint, noise key
     * and signing key must also all match the trusted identity and expectedNoiseStatic.
     */
    fun accepts(
        envelope: DesktopPrivateEnvelope,
        trusted: DesktopLanTrustedIdentity,
        expectedNoiseStatic: ByteArray,
        nowMs: Long,
        maxAgeMs: Long = 24 * 60 * 60 * 1000L,
        maxFutureSkewMs: Long = 5 * 60 * 1000L,
    ): Boolean =
        nowMs >= 0 && envelope.createdAtMs <= nowMs + maxFutureSkewMs &&
            envelope.createdAtMs >= nowMs - maxAgeMs &&
            envelope.originPeerId.hex() == trusted.peerIdHex &&
            envelope.originPeerId.contentEquals(DesktopNoiseCrypto.sha256(envelope.originNoiseStatic).copyOf(8)) &&
            DesktopNoiseCrypto.sha256(envelope.originNoiseStatic).hex() == trusted.noiseFingerprint &&
            envelope.originNoiseStatic.contentEquals(expectedNoiseStatic) &&
            envelope.originSigningPublic.contentEquals(trusted.signingPublicKey)
}
