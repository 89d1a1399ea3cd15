/*
 * Pairs a verified update with its installer path; construction and copying stay module-internal.
 */
package app.renbero.desktop.update

import java.nio.file.Path

@ConsistentCopyVisibility
data class VerifiedDesktopInstaller internal constructor(
    val update: VerifiedDesktopUpdate,
    val path: Path,
    val verifiedAtEpochSeconds: Long,
)
