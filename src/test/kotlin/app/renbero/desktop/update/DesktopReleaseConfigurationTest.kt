/*
 * Checks how DesktopReleaseConfiguration parses release metadata. The bundled metadata loads
 * without a key and leaves updates unavailable. A complete map yields the decoded key and a trust
 * policy for each platform. Each single malformed or extra entry, a platform whose signer field is
 * empty, and an unknown architecture are refused.
 */
package app.renbero.desktop.update

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopReleaseConfigurationTest {
    /**
     * A complete Windows release map. mac.team.id is empty but must be present, since 343 fails
     * without it; the key hex "0aff" plus 60 zeros decodes to 10, -1 and 30 zero bytes (checked at
     * 336).
     */
    private val signed = mapOf(
        "product.version" to "1.2.3",
        "build.number" to "7",
        "update.channel" to "stable",
        "update.key.id" to "release-1",
        "update.public.key.hex" to "0aff" + "00".repeat(30),
        "update.manifest.url" to "https://updates.invalid/manifest.json",
        "mac.team.id" to "",
        "windows.cert.sha256" to "AB".repeat(32),
    )

    private fun from(values: Map<String, String>, osName: String = "Windows 11", osArch: String = "amd64") =
        DesktopReleaseConfiguration.from(values, osName, osArch)

    @Test
    fun `release metadata rules`() {
        // The shipped metadata has no signing key: it loads, and the workflow reports updates as unavailable.
        val shipped = DesktopReleaseConfiguration.load(osName = "Linux", osArch = "aarch64")
        assertFalse(shipped.updateAvailable)
        assertEquals(DesktopUpdateArchitecture.ARM64, shipped.architecture)
        val workflow = DesktopUpdateWorkflow.default(configuration = shipped)
        assertEquals(DesktopUpdateStage.UNAVAILABLE, workflow.snapshot.stage)
        assertFalse(workflow.check())

        val windows = from(signed)
        assertTrue(windows.updateAvailable)
        assertContentEquals(byteArrayOf(10, -1) + ByteArray(30), windows.updatePublicKey)
        assertEquals(DesktopPackageTrustPolicy(DesktopUpdatePlatform.WINDOWS, "AB".repeat(32), false), windows.packageTrustPolicy)
        val mac = from(signed + ("mac.team.id" to "ABCDE12345"), osName = "Mac OS X", osArch = "aarch64")
        assertEquals(DesktopPackageTrustPolicy(DesktopUpdatePlatform.MACOS, "ABCDE12345", true), mac.packageTrustPolicy)

        // Each map differs from signed by one entry. The key must be lowercase hex, while the
        // certificate hash must be uppercase; the version may have no leading zero, the build
        // number must not overflow, the channel must be lowercase, and the URL must be https with
        // no user part.
        listOf(
            signed + ("extra" to "x"),
            signed - "mac.team.id",
            signed + ("product.version" to "1.02.3"),
            signed + ("build.number" to "99999999999999999999"),
            signed + ("update.channel" to "Stable"),
            signed + ("update.key.id" to ""),
            signed + ("update.public.key.hex" to "0AFF" + "00".repeat(30)),
            signed + ("update.manifest.url" to "http://updates.invalid/manifest.json"),
            signed + ("update.manifest.url" to "https://user@updates.invalid/manifest.json"),
            signed + ("windows.cert.sha256" to "ab".repeat(32)),
        ).forEach { values -> assertFailsWith<IllegalArgumentException>(values.toString()) { from(values) } }
        // signed has an empty mac.team.id, so it is refused on macOS; it is refused on Linux as
        // well.
        assertFailsWith<IllegalArgumentException> { from(signed, osName = "Mac OS X") }
        assertFailsWith<IllegalArgumentException> { from(signed, osName = "Linux") }
        // An unknown architecture throws IllegalStateException, not the IllegalArgumentException
        // used for bad values.
        assertFailsWith<IllegalStateException> { from(signed, osArch = "riscv64") }
    }
}
