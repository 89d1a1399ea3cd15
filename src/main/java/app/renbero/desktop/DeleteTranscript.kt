/*
 * Deletes a transcript from the vault and removes it from the shown list only when the vault
 * reports a deletion.
 */
package app.renbero.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.shared.media.TranscriptDocument

import javax.swing.SwingUtilities

internal suspend fun deleteTranscript(
  transcriptVault: Result<DesktopTranscriptVault>,
  document: TranscriptDocument,
  transcripts: SnapshotStateList<TranscriptDocument>,
) {
  // A vault that failed to open makes this a silent no-op.
  val vault = transcriptVault.getOrNull() ?: return
  if (vault.delete(document.transcriptId)) {
    // The list change is posted to the Swing event thread.
    SwingUtilities.invokeLater { transcripts.remove(document) }
  }
}
