package app.renbero.desktop.media

import app.renbero.shared.media.TranscriptSegment

/**
 * Reads the segment lines that whisper-cli prints with -np, such as
 * `[00:00:01.250 --> 00:00:03.000]   Hello world`. Other lines are skipped, as are segments with
 * blank text; a comma may stand for the decimal point.
 */
object WhisperOutputParser {
    private val SEGMENT = Regex(
        """^\[(\d+):(\d{2}):(\d{2})[.,](\d{3}) --> (\d+):(\d{2}):(\d{2})[.,](\d{3})]\s*(.*)$""",
    )

    fun parse(output: String): List<TranscriptSegment> = output.lineSequence().mapNotNull { line ->
        val match = SEGMENT.matchEntire(line.trim()) ?: return@mapNotNull null
        val parts = match.groupValues
        val start = millis(parts[1], parts[2], parts[3], parts[4])
        val end = millis(parts[5], parts[6], parts[7], parts[8])
        val text = parts[9].trim()
        // A segment that ends before it starts is malformed, not speech.
        if (text.isEmpty() || end < start) null else TranscriptSegment(start, end, text)
    }.toList()

    private fun millis(hours: String, minutes: String, seconds: String, fraction: String): Long =
        ((hours.toLong() * 60 + minutes.toLong()) * 60 + seconds.toLong()) * 1000 + fraction.toLong()
}
