/*
 * Gathers evidence about a macOS .dmg installer by running four system tools through the command
 * runner, each with the same timeout. hdiutil verify checks image integrity, codesign --verify
 * checks the signature, codesign -dv reports signer details, and spctl gives a Gatekeeper
 * assessment. No command's result stops the later ones from running. The results feed the fields
 * of DesktopPackageProbeEvidence, and the summary records the status of three of the commands.
 */
package app.renbero.desktop.update

import java.nio.file.Path
import java.time.Duration

class MacOsPackageSignatureProbe(
    private val runner: DesktopCommandRunner = BoundedDesktopCommandRunner(),
    private val timeout: Duration = Duration.ofSeconds(30),
) : DesktopPackageSignatureProbe {
    override fun probe(installer: Path): DesktopPackageProbeEvidence {
        // Every command and the evidence use this checked path, never the raw installer argument.
        val path = installer.strictPackagePath(requiredExtension = "dmg")
        val imageVerification =
            runner.run(
                command = listOf("/usr/bin/hdiutil", "verify", path.toString()),
                timeout = timeout,
            )
        val codesignVerification =
            runner.run(
                command =
                    listOf(
                        "/usr/bin/codesign",
                        "--verify",
                        "--deep",
                        "--strict",
                        "--verbose=4",
                        path.toString(),
                    ),
                timeout = timeout,
            )
        val signerInspection =
            runner.run(
                command = listOf("/usr/bin/codesign", "-dv", "--verbose=4", path.toString()),
                timeout = timeout,
            )
        val gatekeeper =
            runner.run(
                command =
                    listOf(
                        "/usr/sbin/spctl",
                        "--assess",
                        "--type",
                        "open",
                        "--context",
                        "context:primary-signature",
                        "--verbose=4",
                        path.toString(),
                    ),
                timeout = timeout,
            )
        // If no line matches exactly, for example because the identifier has lowercase letters or
        // a length other than ten, this is null.
        val teamIdentifier = TEAM_ID.find(signerInspection.output)?.groupValues?.get(1)
        return DesktopPackageProbeEvidence(
            platform = DesktopUpdatePlatform.MACOS,
            path = path,
            packageIntegrityValid = imageVerification.success,
            signatureValid = codesignVerification.success && teamIdentifier != null,
            notarizationValid = gatekeeper.exitCode == 0 && NOTARIZED_SOURCE.containsMatchIn(gatekeeper.output),
            signerId = teamIdentifier,
            summary =
                "hdiutil=${imageVerification.status}; codesign=${codesignVerification.status}; " +
                    "spctl=${gatekeeper.status}",
        )
    }

    private companion object {
        /**
         * (?m) makes ^ and $ match at each line of the multi-line tool output.
         */
        val TEAM_ID = Regex("""(?m)^TeamIdentifier=([A-Z0-9]{10})$""")
        val NOTARIZED_SOURCE = Regex("""(?m)^source=Notarized Developer ID$""")
    }
}
