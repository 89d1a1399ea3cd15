/*
 * Closes the transcript vault when the Compose effect is disposed. A vault that failed to open is
 * skipped.
 */
package app.renbero.desktop

import androidx.compose.runtime.DisposableEffectResult

import app.renbero.desktop.media.DesktopTranscriptVault

internal class TranscriptVaultDisposer(
    private val transcriptVault: Result<DesktopTranscriptVault>
) : DisposableEffectResult {
    override fun dispose() {
        transcriptVault.getOrNull()?.close()
    }
}
