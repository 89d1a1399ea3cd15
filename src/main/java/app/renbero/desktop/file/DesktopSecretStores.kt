/*
 * Picks the secret store implementation by matching the JVM's os.name in lowercase.
 */
package app.renbero.desktop.file

import java.nio.file.Path

object DesktopSecretStores {
    /**
     * macOS uses the Keychain, Windows keeps DPAPI-protected files under [root], and every other
     * system uses the Secret Service through secret-tool.
     */
    fun forCurrentOs(root: Path): DesktopSecretStore {
        // A missing os.name becomes empty and falls through to the Secret Service store.
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("mac") -> MacOsKeychainSecretStore()
            os.contains("win") -> WindowsDpapiSecretStore(root)
            else -> LinuxSecretServiceStore()
        }
    }
}
