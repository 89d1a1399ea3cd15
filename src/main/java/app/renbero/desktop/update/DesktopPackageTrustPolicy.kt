/*
 * Checks on construction that the signer id fits its platform's format and that notarization is
 * requested only for macOS, otherwise throwing IllegalArgumentException.
 */
package app.renbero.desktop.update

data class DesktopPackageTrustPolicy(
    val platform: DesktopUpdatePlatform,
    val expectedSignerId: String,
    val requireNotarization: Boolean,
) {
    init {
        when (platform) {
            DesktopUpdatePlatform.MACOS -> require(MAC_TEAM_ID.matches(expectedSignerId)) { "macOS signer id must be a 10-character Team ID" }
            DesktopUpdatePlatform.WINDOWS -> require(WINDOWS_CERT_SHA256.matches(expectedSignerId)) { "Windows signer id must be a SHA-256 certificate fingerprint" }
            DesktopUpdatePlatform.LINUX -> error("Linux package authenticity policy is not implemented")
        }
        // A Windows policy must set requireNotarization to false, while a macOS policy may use
        // either value.
        require(platform == DesktopUpdatePlatform.MACOS || !requireNotarization) { "notarization is only valid for macOS packages" }
    }

    private companion object {
        val MAC_TEAM_ID = Regex("[A-Z0-9]{10}")
        /**
         * The whole string must match and only uppercase hex is allowed, so lowercase or
         * colon-separated fingerprints fail.
         */
        val WINDOWS_CERT_SHA256 = Regex("[0-9A-F]{64}")
    }
}
