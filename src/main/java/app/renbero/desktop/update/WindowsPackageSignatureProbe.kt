package app.renbero.desktop.update

import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Authenticode verification through PowerShell; returns only Windows evidence. */
class WindowsPackageSignatureProbe(
    private val runner: DesktopCommandRunner = BoundedDesktopCommandRunner(),
    private val timeout: Duration = Duration.ofSeconds(30),
) : DesktopPackageSignatureProbe {
    override fun probe(installer: Path): DesktopPackageProbeEvidence {
        val file = installer.strictPackagePath("msi")
        val result = runner.run(
            listOf(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                "$POWERSHELL_PROBE '${file.toString().replace(POWERSHELL_QUOTES, "\$0\$0")}'",
            ),
            timeout,
        )
        // Pair of (signature status, signer certificate SHA-256), or null when the output is unusable.
        val report = if (result.success) {
            // Non-JSON output or a non-object value throws here and becomes a null report.
            runCatching {
                val json = Json.parseToJsonElement(result.output.trim()).jsonObject
                json["status"]?.jsonPrimitive?.content to json["sha256"]?.jsonPrimitive?.content
            }.getOrNull()
        } else {
            null
        }
        // An empty or malformed hash fails the 64-hex-digit match, leaving signer null.
        val signer = report?.second?.uppercase(Locale.ROOT)?.takeIf { it.matches(WINDOWS_CERT_SHA256) }
        // packageIntegrityValid only means the command succeeded; trust also needs status Valid and a
        // well-formed signer hash.
        return DesktopPackageProbeEvidence(
            platform = DesktopUpdatePlatform.WINDOWS,
            path = file,
            packageIntegrityValid = result.success,
            signatureValid = report?.first == "Valid" && signer != null,
            signerId = signer,
            notarizationValid = false,
            summary = "authenticode=${result.status}; status=${report?.first ?: "missing"}",
        )
    }

    private companion object {
        val WINDOWS_CERT_SHA256 = "[0-9A-F]{64}".toRegex()
        /** PowerShell's single quotes; doubling one keeps it literal inside a single-quoted string. */
        val POWERSHELL_QUOTES = "['\u2018\u2019\u201A\u201B]".toRegex()
        /**
         * PowerShell joins every argument after -Command into the script text, so the installer
         * path follows the script as one single-quoted literal bound to $Path, and -LiteralPath
         * keeps wildcard characters literal. A missing signer certificate yields an empty sha256.
         */
        val POWERSHELL_PROBE = "& { param(" +
            "[string]\$Path)\n" +
            "  \$signature = Get-AuthenticodeSignature -LiteralPath \$Path\n" +
            "  \$sha256 = if (\$null -ne \$signature.SignerCertificate) { \$signature.SignerCertificate.GetCertHashString('SHA256') } else { '' }\n" +
            "  [ordered]@{status=[string]\$signature.Status;sha256=\$sha256} | ConvertTo-Json -Compress\n" +
            "}"
    }
}
