/*
 * Loads a fixed-size secret by name from an encrypted file under root, or creates and saves a new
 * random one.
 */
package app.renbero.desktop.file

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path

/** Stores secrets on disk protected with Windows DPAPI. */
class WindowsDpapiSecretStore(private val root: Path) : DesktopSecretStore {
    init {
        // The directory is created at construction, so later writes have somewhere to go.
        Files.createDirectories(root)
    }

    /**
     * Within one instance, two first calls for the same name cannot both generate different
     * secrets.
     */
    @Synchronized
    override fun loadOrCreate(name: String, size: Int): ByteArray {
        requireSafeSecretRequest(name, size)
        val target = root.resolve("$name.dpapi")
        if (Files.exists(target)) {
            val protected = Files.readAllBytes(target)
            val clear = Crypt32Util.cryptUnprotectData(protected)
            // A decrypted secret of the wrong length fails instead of being returned.
            require(clear.size == size) { "invalid DPAPI-protected ChatOffline secret" }
            return clear
        }
        val clear = randomSecret(size)
        try {
            val protected = Crypt32Util.cryptProtectData(clear)
            atomicWrite(target, protected)
            return clear
        } catch (error: Exception) {
            // If the secret cannot be saved, it is wiped from memory.
            clear.fill(0)
            throw error
        }
    }
}
