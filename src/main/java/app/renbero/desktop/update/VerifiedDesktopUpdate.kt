package app.renbero.desktop.update

/** Update metadata whose signature has been verified. */
data class VerifiedDesktopUpdate internal constructor(
    val keyId: String,
    val channel: String,
    val version: String,
    val build: Long,
    val sourceCommit: String,
    val issuedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val artifact: DesktopUpdateArtifact,
    val signedPayloadSha256: String,
)
