package app.renbero.desktop.update

/** One verified installer package together with its signing evidence. */
data class VerifiedDesktopPackage internal constructor(
    val installer: VerifiedDesktopInstaller,
    val signerId: String,
    val notarized: Boolean,
    val verifiedAtEpochSeconds: Long,
    val probeSummary: String,
)
