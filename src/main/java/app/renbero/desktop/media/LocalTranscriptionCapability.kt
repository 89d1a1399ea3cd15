/*
 * Tells whether local speech transcription can run, with its status and reason, the binary and
 * model paths, and the model's size, hash and languages.
 */
package app.renbero.desktop.media

import java.nio.file.Path

data class LocalTranscriptionCapability(
    val available: Boolean,
    val status: LocalTranscriptionCapabilityStatus,
    val reason: String,
    val engine: String = "whisper.cpp",
    val binary: Path? = null,
    val model: Path? = null,
    val modelBytes: Long? = null,
    val modelSha256: String? = null,
    val supportedLanguageTags: Set<String> = emptySet(),
    val verifiedAtEpochMs: Long? = null,
    val ffmpegAvailable: Boolean = false,
)
