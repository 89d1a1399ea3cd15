/*
 * Runs the final local check on a downloaded installer. It verifies the installer, asks the probe
 * for signature evidence, and matches that evidence against the trust policy. It then verifies the
 * installer again before building the result. Platform and path mismatches throw
 * IllegalArgumentException; integrity, signature, signer and notarization failures throw
 * SecurityException. The helpers below map a command result to a pass flag and a status label, and
 * canonicalize a package path.
 */
package app.renbero.desktop.update

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Clock
import java.util.Locale

/** Performs the final local verification of a downloaded installer package. */
class DesktopPackageAuthenticityVerifier(
    private val installerVerifier: DesktopUpdateVerifier,
    private val probe: DesktopPackageSignatureProbe,
    private val clock: Clock = Clock.systemUTC(),
) {
    fun verify(
        installer: VerifiedDesktopInstaller,
        policy: DesktopPackageTrustPolicy,
    ): VerifiedDesktopPackage {
        require(installer.update.artifact.platform == policy.platform) {
            "package platform does not match trust policy"
        }
        val first = installerVerifier.verifyInstaller(installer.update, installer.path)
        val evidence = probe.probe(first.path)
        require(evidence.platform == policy.platform) { "signature probe returned another platform" }
        // Normalizes the probe's path before comparing it, so a relative path to the same file
        // still matches.
        require(evidence.path.toAbsolutePath().normalize() == first.path) { "signature probe returned another package path" }
        if (!evidence.packageIntegrityValid) throw SecurityException("platform package integrity verification failed")
        if (!evidence.signatureValid) throw SecurityException("platform package signature verification failed")
        // This is an exact, case-sensitive comparison against the pinned signer.
        if (evidence.signerId != policy.expectedSignerId) throw SecurityException("package signer does not match pinned identity")
        if (policy.requireNotarization && !evidence.notarizationValid) throw SecurityException("macOS package is not notarized")
        // Verifies the installer again after probing, on the same path the probe inspected.
        val second = installerVerifier.verifyInstaller(installer.update, first.path)
        return VerifiedDesktopPackage(
            installer = second,
            signerId = policy.expectedSignerId,
            notarized = evidence.notarizationValid,
            verifiedAtEpochSeconds = clock.instant().epochSecond,
            probeSummary = evidence.summary.take(MAX_SUMMARY_CHARS),
        )
    }

    private companion object {
        const val MAX_SUMMARY_CHARS = 512
    }
}

/**
 * Passes only for exit code 0 with no timeout and no truncation.
 */
internal val DesktopCommandResult.success get() = exitCode == 0 && !timedOut && !outputTruncated
/**
 * A timeout takes precedence over truncation: a timed-out run gives "timeout", while a normal exit
 * 2 gives "exit-2".
 */
internal val DesktopCommandResult.status get() = if (timedOut) "timeout" else if (outputTruncated) "truncated" else "exit-$exitCode"

internal fun Path.strictPackagePath(requiredExtension: String): Path {
    val canonical = toAbsolutePath().normalize()
    // Checks without following links, so symlinks and non-regular files are both rejected.
    require(Files.isRegularFile(canonical, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(canonical)) {
        "package is not a regular file"
    }
    // Takes the text after the last dot and lowercases it, so "PKG" matches "pkg" and a name
    // without a dot yields an empty extension. A mixed-case requiredExtension never matches.
    require(canonical.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT) == requiredExtension) {
        "package extension does not match platform probe"
    }
    return canonical
}
