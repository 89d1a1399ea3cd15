/*
 * Settings for running a whisper CLI binary with a model, including expected model digest and
 * size.
 */
package app.renbero.desktop.media

import java.nio.file.Path
import java.time.Duration

/**
 * Defaults: two-hour timeout, empty language set, integrity not yet verified in this process.
 */
data class WhisperCliConfig(
    val binary: Path,
    val model: Path,
    val ffmpeg: Path? = null,
    val timeout: Duration = Duration.ofHours(2),
    val expectedModelSha256: String? = null,
    val expectedModelBytes: Long? = null,
    val supportedLanguageTags: Set<String> = emptySet(),
    val verifiedAtEpochMs: Long? = null,
    val settingsFile: Path? = null,
    val managedModelRoot: Path? = null,
    val integrityVerifiedInCurrentProcess: Boolean = false,
)
