package app.renbero.desktop.file

import java.util.Base64

class LinuxSecretServiceStore(
    private val runner: SecretCommandRunner = ProcessSecretCommandRunner(),
) : DesktopSecretStore {
    override fun loadOrCreate(name: String, size: Int): ByteArray {
        requireSafeSecretRequest(name, size)
        val lookup = runner.run(
            listOf("secret-tool", "lookup", "service", "renbero", "key", name),
        )
        if (lookup.exitCode == 0 && lookup.output.isNotBlank()) {
            return decodeSecret(lookup.output, size)
        }
        // Only a miss, which secret-tool answers with no output, generates a fresh secret; a failed
        // lookup (a timeout, a locked collection) prints its error and must not replace the stored
        // key.
        check(lookup.output.isBlank()) { "Linux Secret Service lookup failed: ${lookup.output.trim()}" }

        val created = randomSecret(size)
        val encoded = Base64.getEncoder().encodeToString(created)
        val stored = runner.run(
            listOf("secret-tool", "store", "--label=ChatOffline", "service", "renbero", "key", name),
            encoded,
        )
        // The new secret is zeroed before throwing, so no caller receives a key that was not
        // stored.
        if (stored.exitCode != 0) {
            created.fill(0)
            error("Linux Secret Service is unavailable; ChatOffline will not store an unprotected key")
        }
        return created
    }
}
