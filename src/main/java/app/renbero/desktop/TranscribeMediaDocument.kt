/*
 * Builds a transcript for a media file: it hashes the contents, tags the file with a fresh random
 * file id, asks the transcriber for a document and saves that document to the vault before
 * returning it.
 */
package app.renbero.desktop

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.desktop.media.LocalTranscriptionRequest
import app.renbero.desktop.media.WhisperCliTranscriber
import app.renbero.shared.file.FileId
import app.renbero.shared.media.MediaKind
import app.renbero.shared.media.TranscriptDocument

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

internal suspend fun transcribeMediaDocument(
  media: File,
  kind: MediaKind,
  vault: DesktopTranscriptVault,
  transcriptionLanguage: String,
  transcriber: WhisperCliTranscriber,
): TranscriptDocument {
  val sha = media.digestMedia()
  // The id is random on each call, so transcribing the same file twice gives different ids while
  // the SHA-256 stays the same.
  val fileId = FileId(ByteArray(FileId.BYTES).also(SecureRandom()::nextBytes))
  val request =
    LocalTranscriptionRequest(
      source = media,
      sourceFileId = fileId,
      sourceSha256 = sha,
      mediaKind = kind,
      languageTag = transcriptionLanguage,
    )
  val document = transcriber.transcribe(request)
  // If saving throws, the exception propagates and no document is returned.
  vault.save(document)
  return document
}

/** SHA-256 of the whole media file, read in blocks. */
private fun File.digestMedia(): ByteArray {
  val digest = MessageDigest.getInstance("SHA-256")
  inputStream().use { input ->
    val buffer = ByteArray(128 * 1024)
    // read returns -1 at the end of the stream, and a short final block is hashed with its actual
    // length. For example, a 200 KiB file gives one 128 KiB update and then one of 72 KiB.
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
  }
  return digest.digest()
}
