package app.renbero.desktop.media

import java.io.File

/**
 * Captures one microphone session to an explicitly supplied WAV file.
 */
interface DesktopVoiceCaptureBackend {
    fun start(output: File, onLimitReached: () -> Unit, onFailure: (Throwable) -> Unit)

    fun pause()

    fun resume()

    /**
     * stop is declared to throw InterruptedException, so callers must handle interruption.
     */
    @Throws(InterruptedException::class)
    fun stop()

    fun release()
}
