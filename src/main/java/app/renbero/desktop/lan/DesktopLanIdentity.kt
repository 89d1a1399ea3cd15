/*
 * Holds a device's long-term LAN identity: a Noise static key pair and an Ed25519 signing seed.
 * The peer id and the fingerprint both come from the SHA-256 of the Noise public key. `load` reads
 * or creates both secrets in the secret store under fixed names, while `ephemeral` makes fresh
 * random ones that it does not store.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class DesktopLanIdentity(
    internal val staticKeyPair: DesktopNoiseCrypto.KeyPair,
    private val signingPrivateKey: ByteArray,
) {
    /**
     * The first 8 hash bytes match the 8-byte source peer id field of a frame header.
     */
    val peerId: ByteArray = DesktopNoiseCrypto.sha256(staticKeyPair.publicKey).copyOf(8)
    val fingerprint: String = DesktopNoiseCrypto.sha256(staticKeyPair.publicKey).toHex()
    val signingPublicKey: ByteArray = Ed25519PrivateKeyParameters(signingPrivateKey, 0).generatePublicKey().encoded

    /**
     * These return copies, so callers cannot change the held keys.
     */
    fun noisePublicKey(): ByteArray = staticKeyPair.publicKey.copyOf()
    fun noisePrivateKey(): ByteArray = staticKeyPair.privateKey.copyOf()

    fun sign(message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(signingPrivateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /**
     * This checks against the given public key, not this identity's key. Wrong-length inputs and
     * library exceptions both give false rather than throwing.
     */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != Ed25519PublicKeyParameters.KEY_SIZE ||
            signature.size != Ed25519PrivateKeyParameters.SIGNATURE_SIZE
        ) {
            return false
        }
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        fun load(secretStore: DesktopSecretStore): DesktopLanIdentity {
            return DesktopLanIdentity(
                staticKeyPair = DesktopNoiseCrypto.keyPairFromPrivate(
                    secretStore.loadOrCreate("noise-static-v1", DesktopNoiseCrypto.KEY_BYTES),
                ),
                signingPrivateKey = secretStore.loadOrCreate(
                    "signing-seed-v1",
                    Ed25519PrivateKeyParameters.KEY_SIZE,
                ),
            )
        }

        internal fun ephemeral(): DesktopLanIdentity {
            return DesktopLanIdentity(
                staticKeyPair = DesktopNoiseCrypto.generateKeyPair(),
                signingPrivateKey = ByteArray(Ed25519PrivateKeyParameters.KEY_SIZE).also(SecureRandom()::nextBytes),
            )
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, so -1 gives "ff" and a 32-byte hash gives 64
 * characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
