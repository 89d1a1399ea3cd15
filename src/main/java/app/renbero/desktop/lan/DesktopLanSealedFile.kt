/*
 * Wraps the shared sealed-file helpers for one path, one 32-byte key, and associated data taken
 * from the key name.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.readSealedFile
import app.renbero.desktop.file.writeSealedFile
import java.nio.file.Path

/**
 * One small file sealed with ChaCha20-Poly1305 under a key kept in the OS secret store. Each write
 * draws a fresh nonce and replaces the file atomically; a file that fails authentication throws.
 */
internal class DesktopLanSealedFile(
    private val target: Path,
    secretStore: DesktopSecretStore,
    keyName: String,
) {
    /**
     * Construction throws if the secret store returns a key of another length.
     */
    private val key = secretStore.loadOrCreate(keyName, KEY_BYTES).also { require(it.size == KEY_BYTES) }
    // The key name is bound as associated data, so one store's file cannot pass as another's.
    private val aad = keyName.encodeToByteArray()

    /** Null when nothing was written yet. */
    fun read(): ByteArray? = readSealedFile(target, key, aad)

    /** [clear] is wiped once sealed. */
    fun write(clear: ByteArray) = writeSealedFile(target, key, aad, clear)

    private companion object {
        const val KEY_BYTES = 32
    }
}
