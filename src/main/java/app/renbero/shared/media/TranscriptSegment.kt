package app.renbero.shared.media

/** One recognised stretch of speech; times are milliseconds from the start of the media. */
data class TranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
