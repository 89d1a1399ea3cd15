/*
 * Supplies X25519 key pairs and agreement, SHA-256 with an HMAC and HKDF built on it, and
 * ChaCha20-Poly1305 sealing. hkdf calls hmacSha256, which calls sha256, so every derived key is 32
 * bytes; encrypt and decrypt share crypt, which turns a 64-bit counter into a 12-byte nonce.
 */
package app.renbero.desktop.lan

import java.security.SecureRandom

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object DesktopNoiseCrypto {
    private val random = SecureRandom()

    const val KEY_BYTES = 32
    /**
     * Poly1305 adds a tag of this length, so sealed output is always 16 bytes longer than the
     * clear input.
     */
    const val TAG_BYTES = 16

    data class KeyPair(
        val privateKey: ByteArray,
        val publicKey: ByteArray,
    )

    fun generateKeyPair(): KeyPair {
        val generator = X25519KeyPairGenerator()
        generator.init(X25519KeyGenerationParameters(random))
        val pair = generator.generateKeyPair()
        val privateParams = pair.private as X25519PrivateKeyParameters
        val publicParams = pair.public as X25519PublicKeyParameters
        return KeyPair(privateParams.encoded, publicParams.encoded)
    }

    fun keyPairFromPrivate(privateKey: ByteArray): KeyPair {
        require(privateKey.size == KEY_BYTES)
        val privateParams = X25519PrivateKeyParameters(privateKey, 0)
        // The public key is recomputed from the scalar, so a stored private key alone restores the
        // whole pair.
        val publicKey = privateParams.generatePublicKey().encoded
        return KeyPair(privateParams.encoded, publicKey)
    }

    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        require(privateKey.size == KEY_BYTES && publicKey.size == KEY_BYTES)
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        return ByteArray(agreement.agreementSize).also {
            agreement.calculateAgreement(X25519PublicKeyParameters(publicKey, 0), it, 0)
        }
    }

    fun sha256(data: ByteArray): ByteArray {
        val digest = SHA256Digest()
        digest.update(data, 0, data.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val blockSize = 64
        // Keys longer than the 64-byte SHA-256 block are hashed first; shorter ones, such as a
        // 32-byte chaining key, are zero-padded to 64 bytes.
        val normalizedKey = if (key.size > blockSize) sha256(key) else key
        val paddedKey = ByteArray(blockSize).also { normalizedKey.copyInto(it) }
        val inner = ByteArray(blockSize) { index -> (paddedKey[index].toInt() xor 0x36).toByte() }
        val outer = ByteArray(blockSize) { index -> (paddedKey[index].toInt() xor 0x5c).toByte() }
        // The outer hash covers the opad key plus the 32-byte inner digest of the ipad key and the
        // data.
        return sha256(outer + sha256(inner + data))
    }

    fun hkdf(chainingKey: ByteArray, input: ByteArray, outputs: Int): Array<ByteArray> {
        require(outputs in 1..3)
        // temp is keyed by the chaining key over the input; each output then MACs the previous
        // output plus a counter byte, so outputs = 2 yields two 32-byte keys.
        val temp = hmacSha256(chainingKey, input)
        val first = hmacSha256(temp, byteArrayOf(1))
        if (outputs == 1) return arrayOf(first)
        val second = hmacSha256(temp, first + byteArrayOf(2))
        if (outputs == 2) return arrayOf(first, second)
        val third = hmacSha256(temp, second + byteArrayOf(3))
        return arrayOf(first, second, third)
    }

    fun encrypt(key: ByteArray, nonce: Long, aad: ByteArray, clear: ByteArray): ByteArray =
        crypt(true, key, nonce, aad, clear)

    fun decrypt(key: ByteArray, nonce: Long, aad: ByteArray, sealed: ByteArray): ByteArray =
        crypt(false, key, nonce, aad, sealed)

    private fun crypt(encrypt: Boolean, key: ByteArray, nonce: Long, aad: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, ParametersWithIV(KeyParameter(key), noiseNonce(nonce)))
        cipher.processAADBytes(aad, 0, aad.size)
        // The size is the input plus 16 when sealing and the input minus 16 when opening, so 10
        // clear bytes become 26.
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        // processBytes may hold bytes back, so the length adds what doFinal writes; when opening,
        // doFinal checks the tag and throws on a mismatch.
        return output.copyOf(written + cipher.doFinal(output, written))
    }

    // Four zero bytes followed by the counter in little-endian order.
    private fun noiseNonce(value: Long): ByteArray {
        val output = ByteArray(12)
        var remaining = value
        // Counter 258 fills byte 4 with 0x02 and byte 5 with 0x01, leaving the rest zero.
        for (index in 4 until 12) {
            output[index] = (remaining and 0xff).toByte()
            remaining = remaining ushr 8
        }
        return output
    }
}
