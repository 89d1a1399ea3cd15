package app.renbero.shared.media

import app.renbero.shared.file.FileId

/**
 * A transcript of one media file. The generated equals compares sourceSha256 by array reference;
 * two documents hold the same content when their [TranscriptCodec] encodings are equal.
 */
data class TranscriptDocument(
    val transcriptId: TranscriptId,
    val sourceFileId: FileId,
    val sourceSha256: ByteArray,
    val mediaKind: MediaKind,
    val languageTag: String,
    val engineId: String,
    val createdAtEpochMs: Long,
    val edited: Boolean,
    val segments: List<TranscriptSegment>,
) {
    /** The segment texts joined by single spaces. */
    val text: String get() = segments.joinToString(" ") { it.text }
}
