/*
 * Exercises LinuxSecretServiceStore against the system secret-tool. A secret is created once per
 * name, read back by fresh instances, and kept apart from other names. Injected
 * SecretCommandRunner objects make every command fail, or only the lookup time out, to check that
 * loadOrCreate throws instead of handing out a key it could not store or read back. The finally
 * block clears both test entries through secret-tool, so the keyring keeps no test secrets.
 */
package app.renbero.desktop.file

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

/** Runs against the real secret-tool and gnome-keyring; needs an unlocked keyring on D-Bus. */
class LinuxSecretServiceStoreTest {
    @Test
    fun `loadOrCreate keeps one secret per name in the Secret Service`() {
        // A random suffix keeps separate runs from colliding on the same keyring entry.
        val name = "test-" + Random.nextBytes(8).hex()
        try {
            val first = LinuxSecretServiceStore().loadOrCreate(name, 32)
            assertEquals(32, first.size)
            assertFalse(first.all { it == 0.toByte() })
            // A second store instance, as after a restart, reads the same secret back.
            assertContentEquals(first, LinuxSecretServiceStore().loadOrCreate(name, 32))
            assertFalse(first.contentEquals(LinuxSecretServiceStore().loadOrCreate("$name-other", 32)))
            // A stored secret of another length is refused, not replaced.
            assertFailsWith<IllegalArgumentException> { LinuxSecretServiceStore().loadOrCreate(name, 16) }
            // A name containing ../ is refused.
            assertFailsWith<IllegalArgumentException> { LinuxSecretServiceStore().loadOrCreate("../$name", 32) }
            // Without a working Secret Service no unprotected key is handed out.
            val unavailable = LinuxSecretServiceStore(object : SecretCommandRunner {
                // Every command exits with status 1.
                override fun run(command: List<String>, input: String?) = SecretCommandResult(1, "no Secret Service")
            })
            assertFailsWith<IllegalStateException> { unavailable.loadOrCreate(name, 32) }
            // A lookup that times out while storing still works leaves the stored secret in place.
            val timedOut = LinuxSecretServiceStore(object : SecretCommandRunner {
                override fun run(command: List<String>, input: String?) =
                    if (command[1] == "lookup") SecretCommandResult(-1, "command timed out") else ProcessSecretCommandRunner().run(command, input)
            })
            assertFailsWith<IllegalStateException> { timedOut.loadOrCreate(name, 32) }
            assertContentEquals(first, LinuxSecretServiceStore().loadOrCreate(name, 32))
        } finally {
            for (key in listOf(name, "$name-other")) {
                // The attributes service renbero and key name address the entries the store
                // created, so clear removes exactly the test's secrets.
                ProcessSecretCommandRunner().run(listOf("secret-tool", "clear", "service", "renbero", "key", key))
            }
        }
    }
}
