/*
 * Bundles one local transcription job: source file, its identifier and SHA-256 digest, media kind
 * and language.
 */
package app.renbero.desktop.media

import app.renbero.shared.file.FileId
import app.renbero.shared.media.MediaKind
import java.io.File

data class LocalTranscriptionRequest(
    val source: File,
    val sourceFileId: FileId,
    val sourceSha256: ByteArray,
    val mediaKind: MediaKind,
    val languageTag: String,
)
