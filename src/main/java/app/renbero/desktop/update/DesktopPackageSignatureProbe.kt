/*
 * Inspects one installer file and reports platform integrity, signature and notarization evidence
 * for it.
 */
package app.renbero.desktop.update

import java.nio.file.Path

interface DesktopPackageSignatureProbe {
    fun probe(installer: Path): DesktopPackageProbeEvidence
}
