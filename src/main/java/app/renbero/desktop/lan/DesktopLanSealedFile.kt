package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.atomicWrite
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * One small file sealed with ChaCha20-Poly1305 under a key kept in the OS secret store. Each write
 * draws a fresh nonce and replaces the file atomically; a file that fails authentication throws.
 */
internal class DesktopLanSealedFile(
    private val target: Path,
    secretStore: DesktopSecretStore,
    keyName: String,
) {
    private val key = secretStore.loadOrCreate(keyName, KEY_BYTES).also { require(it.size == KEY_BYTES) }
    // The key name is bound as associated data, so one store's file cannot pass as another's.
    private val aad = keyName.encodeToByteArray()
    private val random = SecureRandom()

    /** Null when nothing was written yet. */
    fun read(): ByteArray? {
        if (!Files.exists(target)) return null
        val file = Files.readAllBytes(target)
        require(file.size >= NONCE_BYTES + TAG_BYTES) { "sealed LAN store is truncated" }
        return crypt(false, file.copyOf(NONCE_BYTES), file.copyOfRange(NONCE_BYTES, file.size))
    }

    fun write(clear: ByteArray) {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        atomicWrite(target, nonce + crypt(true, nonce, clear))
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, aad))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return output.copyOf(written + cipher.doFinal(output, written))
    }

    private companion object {
        const val KEY_BYTES = 32
        const val NONCE_BYTES = 12
        const val TAG_BYTES = 16
    }
}
