/*
 * Records a chosen binary and model with its SHA-256, size, languages and verification time.
 */
package app.renbero.desktop.media

import java.nio.file.Path

data class WhisperCliSelection(
    val binary: Path,
    val model: Path,
    val modelSha256: String,
    val modelBytes: Long,
    val supportedLanguageTags: Set<String>,
    val verifiedAtEpochMs: Long,
)
