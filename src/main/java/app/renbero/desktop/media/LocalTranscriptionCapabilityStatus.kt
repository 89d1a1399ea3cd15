/*
 * Possible results of checking the local transcription binary and model.
 */
package app.renbero.desktop.media

enum class LocalTranscriptionCapabilityStatus {
    READY,
    BINARY_MISSING,
    BINARY_NOT_EXECUTABLE,
    MODEL_MISSING,
    MODEL_INVALID,
    MODEL_UNVERIFIED,
    MODEL_CHANGED,
}
