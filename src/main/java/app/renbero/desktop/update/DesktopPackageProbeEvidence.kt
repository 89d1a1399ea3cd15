/*
 * Carries a probe's findings for one package, which the verifier checks against its trust policy.
 */
package app.renbero.desktop.update

import java.nio.file.Path

data class DesktopPackageProbeEvidence(
    val platform: DesktopUpdatePlatform,
    val path: Path,
    val packageIntegrityValid: Boolean,
    val signatureValid: Boolean,
    val notarizationValid: Boolean,
    val signerId: String?,
    val summary: String,
)
