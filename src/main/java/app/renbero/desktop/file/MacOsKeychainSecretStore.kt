package app.renbero.desktop.file

import java.util.Base64

class MacOsKeychainSecretStore(
    private val runner: SecretCommandRunner = ProcessSecretCommandRunner(),
    private val account: String = System.getProperty("user.name") ?: "local-user",
) : DesktopSecretStore {
    override fun loadOrCreate(name: String, size: Int): ByteArray {
        requireSafeSecretRequest(name, size)
        // Each key name gets its own service, e.g. "vault" becomes "app.renbero.desktop.vault".
        val service = "app.renbero.desktop.$name"
        val found = runner.run(
            listOf("/usr/bin/security", "find-generic-password", "-a", account, "-s", service, "-w"),
        )
        // Unlike the Linux store, a zero exit with blank output still goes to decodeSecret.
        if (found.exitCode == 0) {
            return decodeSecret(found.output, size)
        }
        // Only a missing item (exit 44) generates a fresh secret; any other failure, such as a
        // locked keychain, must not replace the stored one through -U.
        check(found.exitCode == 44) { "macOS Keychain lookup failed: ${found.output.trim()}" }

        val created = randomSecret(size)
        val encoded = Base64.getEncoder().encodeToString(created)
        // -U updates an existing item with this account and service rather than failing on a
        // duplicate.
        val added = runner.run(
            listOf(
                "/usr/bin/security",
                "add-generic-password",
                "-U",
                "-a",
                account,
                "-s",
                service,
                "-w",
                encoded,
            ),
        )
        if (added.exitCode != 0) {
            created.fill(0)
            error("macOS Keychain rejected the ChatOffline secret")
        }
        return created
    }
}
