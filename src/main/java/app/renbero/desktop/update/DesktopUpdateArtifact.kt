/*
 * Describes one update artifact: platform, architecture, format, file name, URL, exact byte size
 * and SHA-256 hex digest.
 */
package app.renbero.desktop.update

import java.net.URI

data class DesktopUpdateArtifact internal constructor(
    val platform: DesktopUpdatePlatform,
    val architecture: DesktopUpdateArchitecture,
    val format: String,
    val fileName: String,
    val url: URI,
    val bytes: Long,
    val sha256: String,
)
