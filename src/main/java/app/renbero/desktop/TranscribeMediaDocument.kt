package app.renbero.desktop

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.desktop.media.LocalTranscriptionRequest
import app.renbero.desktop.media.WhisperCliTranscriber
import app.renbero.shared.file.FileId
import app.renbero.shared.media.MediaKind
import app.renbero.shared.media.TranscriptDocument

import java.io.File
import java.security.SecureRandom

/**
 * Transcribes the media file and saves the transcript to the vault; the document is returned only
 * if both steps succeed.
 */
private suspend fun transcribeMediaDocument(
  media: File,
  kind: MediaKind,
  vault: DesktopTranscriptVault,
  transcriptionLanguage: String,
  transcriber: WhisperCliTranscriber,
): TranscriptDocument {
  val sha = media.digestMedia()
  // The id is random, so the same file transcribed twice gets two different ids.
  val fileId = FileId(ByteArray(16).also(SecureRandom()::nextBytes))
  val request =
    LocalTranscriptionRequest(
      source = media,
      sourceFileId = fileId,
      sourceSha256 = sha,
      kind = kind,
      language = transcriptionLanguage,
    )
  val document = transcriber.transcribe(request)
  // A failing save throws, so the caller never receives a transcript that was not saved.
  vault.save(document)
  return document
}
