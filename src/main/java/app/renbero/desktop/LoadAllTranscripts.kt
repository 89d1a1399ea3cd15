/*
 * Suspends while the vault's loadAll runs and passes its transcript documents straight back to the
 * caller.
 */
package app.renbero.desktop

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.shared.media.TranscriptDocument

internal suspend fun loadAllTranscripts(vault: DesktopTranscriptVault): List<TranscriptDocument> =
    vault.loadAll()
