/*
 * Reads release metadata from a bundled properties resource and checks every field against fixed
 * patterns. It also detects the host platform and CPU architecture, and builds an immutable
 * release description from all of this. load flattens the resource into a string map and hands it
 * to from, which does all the validation; tests can call from directly with their own OS strings.
 * Signed-update settings are all-or-nothing: with none present the result has no update channel,
 * otherwise each is checked and a platform-specific package trust policy is attached. verifier()
 * then turns a fully configured instance into a DesktopUpdateVerifier.
 */
package app.renbero.desktop.update

import java.net.URI
import java.util.Locale
import java.util.Properties

internal data class DesktopReleaseConfiguration(
    val productVersion: String,
    val buildNumber: Long,
    val channel: String,
    val platform: DesktopUpdatePlatform,
    val architecture: DesktopUpdateArchitecture,
    val manifestUrl: URI?,
    val updateKeyId: String?,
    val updatePublicKey: ByteArray?,
    val packageTrustPolicy: DesktopPackageTrustPolicy?,
) {
    /**
     * from sets all four update fields or none, so this is true exactly when it took the
     * signed-update path.
     */
    val updateAvailable: Boolean
        get() =
            manifestUrl != null &&
                updateKeyId != null &&
                updatePublicKey != null &&
                packageTrustPolicy != null

    /**
     * Throws IllegalStateException when updateAvailable is false. Otherwise the verifier trusts
     * exactly one key under updateKeyId, and copyOf keeps the verifier's key bytes apart from this
     * instance's array.
     */
    fun verifier(): DesktopUpdateVerifier {
        check(updateAvailable) { "signed update channel is not configured in this build" }

        return DesktopUpdateVerifier(
            trustedKeys = mapOf(checkNotNull(updateKeyId) to checkNotNull(updatePublicKey).copyOf()),
            channel = channel,
            platform = platform,
            architecture = architecture,
            currentBuildNumber = buildNumber,
        )
    }

    companion object {
        /**
         * matches checks the whole string: "1.20.3" passes, while "1.02.3" and "1.2" fail.
         */
        private val PRODUCT_VERSION = Regex("(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)")
        /**
         * 2 to 32 characters starting with a lowercase letter, so "beta" passes and "b" fails.
         */
        private val CHANNEL = Regex("[a-z][a-z0-9-]{1,31}")
        private val KEY_ID = Regex("[a-z0-9][a-z0-9._-]{2,63}")
        /**
         * Exactly 64 lowercase hex digits, which decode to 32 bytes below.
         */
        private val PUBLIC_KEY = Regex("[0-9a-f]{64}")
        private val TEAM_ID = Regex("[A-Z0-9]{10}")
        /**
         * Only uppercase hex is accepted, so a lowercase fingerprint is rejected.
         */
        private val CERT_SHA256 = Regex("[0-9A-F]{64}")
        /**
         * from demands exactly this key set, so both missing and extra properties fail.
         */
        private val REQUIRED_KEYS =
            setOf(
                "product.version",
                "build.number",
                "update.channel",
                "update.key.id",
                "update.public.key.hex",
                "update.manifest.url",
                "mac.team.id",
                "windows.cert.sha256",
            )

        /**
         * The defaults read JVM system properties at call time.
         */
        fun load(
            resourceName: String = "/renbero-desktop-release.properties",
            osName: String = System.getProperty("os.name"),
            osArch: String = System.getProperty("os.arch"),
        ): DesktopReleaseConfiguration {
            val properties = Properties()
            // A missing resource gives null here and becomes an IllegalStateException.
            val stream =
                DesktopReleaseConfiguration::class.java.getResourceAsStream(resourceName)
                    ?: error("desktop release metadata is missing")
            // use closes the stream even when parsing throws.
            stream.use(properties::load)
            val values = properties.entries.associate { it.key.toString() to it.value.toString() }
            return from(values = values, osName = osName, osArch = osArch)
        }

        internal fun from(
            values: Map<String, String>,
            osName: String,
            osArch: String,
        ): DesktopReleaseConfiguration {
            // Because the key sets must be equal, every getValue call below finds its key.
            require(values.keys == REQUIRED_KEYS) { "desktop release metadata fields do not match schema" }

            val productVersion = values.getValue("product.version")
            require(PRODUCT_VERSION.matches(productVersion)) { "invalid desktop product version" }
            val buildNumber = values.getValue("build.number").toLongOrNull()
            // toLongOrNull gives null for text and for values outside Long range; "0" is accepted
            // and "-1" is not.
            require(buildNumber != null && buildNumber >= 0) { "invalid desktop build number" }
            val channel = values.getValue("update.channel")
            require(CHANNEL.matches(channel)) { "invalid desktop update channel" }

            // Matching is by prefix, so "Mac OS X" maps to MACOS and "Windows 11" to WINDOWS;
            // every other OS name falls back to LINUX.
            val platform =
                when {
                    osName.startsWith("Mac", ignoreCase = true) -> DesktopUpdatePlatform.MACOS
                    osName.startsWith("Windows", ignoreCase = true) -> DesktopUpdatePlatform.WINDOWS
                    else -> DesktopUpdatePlatform.LINUX
                }
            // Locale.ROOT lowercases "AMD64" the same way under any default locale. An unknown
            // architecture fails even when updates are not configured.
            val architecture =
                when (osArch.lowercase(Locale.ROOT)) {
                    "amd64", "x86_64" -> DesktopUpdateArchitecture.X86_64
                    "arm64", "aarch64" -> DesktopUpdateArchitecture.ARM64
                    else -> error("unsupported desktop architecture")
                }

            val keyId = values.getValue("update.key.id")
            val publicKeyHex = values.getValue("update.public.key.hex")
            val manifestUrlText = values.getValue("update.manifest.url")
            // Both signer values are always read, but only the current platform's value is checked
            // later, so the other one may be empty.
            val macTeamId = values.getValue("mac.team.id")
            val windowsFingerprint = values.getValue("windows.cert.sha256")

            val updateFields = listOf(keyId, publicKeyHex, manifestUrlText)
            // For example, a key id and public key with an empty URL fail here.
            require(updateFields.all(String::isEmpty) || updateFields.all(String::isNotEmpty)) {
                "signed update configuration must be complete or absent"
            }
            // When all three are empty, the format, URL and signer checks are skipped, so Linux
            // builds are accepted on this path.
            if (updateFields.all(String::isEmpty)) {
                return DesktopReleaseConfiguration(
                    productVersion = productVersion,
                    buildNumber = buildNumber,
                    channel = channel,
                    platform = platform,
                    architecture = architecture,
                    manifestUrl = null,
                    updateKeyId = null,
                    updatePublicKey = null,
                    packageTrustPolicy = null,
                )
            }
            // Checked before any format checks, so a Linux build with update fields fails with
            // this message.
            require(platform != DesktopUpdatePlatform.LINUX) { "signed Linux updates are not supported" }

            require(KEY_ID.matches(keyId)) { "invalid update key id" }
            require(PUBLIC_KEY.matches(publicKeyHex)) { "invalid update public key" }
            val manifestUrl =
                try {
                    // Parse failures are rethrown as IllegalArgumentException, matching the
                    // require checks.
                    URI(manifestUrlText)
                } catch (cause: Throwable) {
                    throw IllegalArgumentException("invalid update URL", cause)
                }
            require(
                manifestUrl.scheme == "https" &&
                    !manifestUrl.host.isNullOrBlank() &&
                    manifestUrl.userInfo == null &&
                    manifestUrl.rawQuery == null &&
                    manifestUrl.fragment == null
            ) { "update manifest URL must be credential-free HTTPS" }

            val trustPolicy =
                when (platform) {
                    DesktopUpdatePlatform.MACOS -> {
                        // A Team ID is 10 uppercase letters or digits.
                        require(TEAM_ID.matches(macTeamId)) { "macOS update Team ID is missing or invalid" }
                        DesktopPackageTrustPolicy(
                            platform = platform,
                            expectedSignerId = macTeamId,
                            requireNotarization = true,
                        )
                    }
                    DesktopUpdatePlatform.WINDOWS -> {
                        require(CERT_SHA256.matches(windowsFingerprint)) {
                            "Windows update certificate fingerprint is missing or invalid"
                        }
                        DesktopPackageTrustPolicy(
                            platform = platform,
                            expectedSignerId = windowsFingerprint,
                            requireNotarization = false,
                        )
                    }
                    // Already excluded by the require above; this branch only makes the when
                    // exhaustive.
                    DesktopUpdatePlatform.LINUX -> error("signed Linux updates are not supported")
                }

            // toInt(16) yields 0 to 255 and toByte wraps values above 127, so "ff" is stored as -1
            // with the same bit pattern.
            return DesktopReleaseConfiguration(
                productVersion = productVersion,
                buildNumber = buildNumber,
                channel = channel,
                platform = platform,
                architecture = architecture,
                manifestUrl = manifestUrl,
                updateKeyId = keyId,
                // Decode the validated hex string two digits per byte.
                updatePublicKey = ByteArray(publicKeyHex.length / 2) { index ->
                    publicKeyHex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                },
                packageTrustPolicy = trustPolicy,
            )
        }
    }
}
