/*
 * Runs a local transcription and reflects its progress in a status string: the work runs on the IO
 * dispatcher, and the resulting document goes to the front of the list.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.desktop.media.WhisperCliTranscriber
import app.renbero.shared.media.MediaKind
import app.renbero.shared.media.TranscriptDocument

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runTranscription(
  transcripts: SnapshotStateList<TranscriptDocument>,
  transcriptionStatus: MutableState<String>,
  media: File,
  kind: MediaKind,
  vault: DesktopTranscriptVault,
  transcriptionLanguage: String,
  transcriber: WhisperCliTranscriber,
) {
  transcriptionStatus.value = "Локальная обработка · сеть не используется…"
  // Any Exception becomes a failure status with its message or a fallback text, and the list is
  // left unchanged.
  try {
    val document =
      withContext(Dispatchers.IO) {
        transcribeMediaDocument(media, kind, vault, transcriptionLanguage, transcriber)
      }
    // Removing by transcriptId first keeps one entry per id, so a repeated run replaces the old
    // row instead of duplicating it.
    transcripts.removeAll { it.transcriptId == document.transcriptId }
    transcripts.add(0, document)
    transcriptionStatus.value = "Готово · текст зашифрован в локальном хранилище"
  } catch (cause: Exception) {
    transcriptionStatus.value =
      "Транскрипция не выполнена: ${cause.message ?: "локальный движок недоступен"}"
  }
}
