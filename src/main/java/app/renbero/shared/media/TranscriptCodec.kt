/*
 * Writes a transcript document as one canonical byte string and reads it back. encode checks the
 * document-level fields first, then each segment as it writes it, and finally the total size.
 * decode parses every field, refuses leftover bytes, then calls encode on the result to apply the
 * same rules. Because each field has only one accepted encoding, a decoded document re-encodes to
 * the input bytes.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Canonical binary form of a [TranscriptDocument]: version, ids, source hash, kind, language,
 * engine, creation time, edited flag, then the segments, all big endian. Encoding refuses a
 * document that breaks the rules below; [decode] returns null for any malformed, truncated,
 * trailing or over-long input, so what it returns always encodes to the same bytes again.
 *
 * Rules: a language tag such as "en-US", at most [MAX_SEGMENTS] segments in start order, each with
 * 0 <= start <= end and trimmed, non-empty text, and at most [MAX_ENCODED_BYTES] in all.
 */
object TranscriptCodec {
    const val MAX_ENCODED_BYTES = 2 * 1024 * 1024
    /**
     * 65,535 is the most an unsigned 16-bit count can hold, and the segment count is written that
     * way.
     */
    const val MAX_SEGMENTS = 0xffff
    private const val VERSION = 1
    /**
     * The tag needs a lowercase primary subtag of two or three letters, then optional alphanumeric
     * subtags: "en-US" and "haw" pass, while "EN" and "en_US" fail.
     */
    private val LANGUAGE_TAG = Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")

    fun encode(document: TranscriptDocument): ByteArray {
        require(document.sourceSha256.size == 32) { "source hash must be SHA-256" }
        require(LANGUAGE_TAG.matches(document.languageTag)) { "invalid language tag" }
        require(document.engineId.isNotBlank()) { "engine id is empty" }
        require(document.createdAtEpochMs >= 0) { "creation time is negative" }
        require(document.segments.size <= MAX_SEGMENTS) { "too many transcript segments" }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeByte(VERSION)
            out.write(document.transcriptId.copyBytes())
            out.write(document.sourceFileId.copyBytes())
            out.write(document.sourceSha256)
            out.writeByte(document.mediaKind.code)
            writeText(out, document.languageTag)
            writeText(out, document.engineId)
            out.writeLong(document.createdAtEpochMs)
            out.writeBoolean(document.edited)
            out.writeShort(document.segments.size)
            // Starting at 0 makes a negative first start fail. A later start may equal the
            // previous one, so starts 0, 500, 500 pass while 500 followed by 400 fails. An end is
            // never compared with the next segment's start.
            var previousStart = 0L
            for (segment in document.segments) {
                require(segment.startMs >= previousStart && segment.endMs >= segment.startMs) {
                    "transcript segments must be in time order"
                }
                require(segment.text.isNotEmpty() && segment.text == segment.text.trim()) {
                    "segment text must be trimmed and non-empty"
                }
                previousStart = segment.startMs
                out.writeLong(segment.startMs)
                out.writeLong(segment.endMs)
                writeText(out, segment.text)
            }
        }
        // The size is checked after writing because 65,535 segments of long text can pass every
        // per-field check and still exceed 2 MiB.
        require(bytes.size() <= MAX_ENCODED_BYTES) { "transcript exceeds $MAX_ENCODED_BYTES bytes" }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): TranscriptDocument? = runCatching {
        // Checking the length first bounds the parsing work before any field is read.
        require(bytes.size <= MAX_ENCODED_BYTES) { "transcript exceeds $MAX_ENCODED_BYTES bytes" }
        val input = ByteBuffer.wrap(bytes)
        require(input.get().toInt() == VERSION)
        val document = TranscriptDocument(
            transcriptId = TranscriptId(ByteArray(TranscriptId.BYTES).also(input::get)),
            sourceFileId = FileId(ByteArray(FileId.BYTES).also(input::get)),
            sourceSha256 = ByteArray(32).also(input::get),
            mediaKind = requireNotNull(MediaKind.fromCode(input.get().toInt())),
            languageTag = readText(input),
            engineId = readText(input),
            createdAtEpochMs = input.long,
            edited = when (input.get().toInt()) {
                // Only 0 and 1 are accepted, the two bytes writeBoolean produces, so the flag has
                // one encoding.
                0 -> false
                1 -> true
                else -> error("edited flag must be 0 or 1")
            },
            segments = List(input.short.toInt() and 0xffff) {
                // Start and end are read in write order. A segment count with too few bytes behind
                // it fails on underflow.
                TranscriptSegment(input.long, input.long, readText(input))
            },
        )
        require(!input.hasRemaining()) { "trailing bytes after transcript" }
        // Encoding again applies every rule the writer had to meet.
        encode(document)
        document
    }.getOrNull()

    private fun writeText(out: DataOutputStream, text: String) {
        val bytes = text.encodeToByteArray()
        require(bytes.size <= 0xffff) { "text field exceeds 65535 bytes" }
        out.writeShort(bytes.size)
        out.write(bytes)
    }

    /** A declared length is checked against what is left before anything is allocated. */
    private fun readText(input: ByteBuffer): String {
        // The length is read unsigned, so lengths 32,768..65,535 are not taken as negative.
        val size = input.short.toInt() and 0xffff
        require(size <= input.remaining())
        // Strict decoding throws on invalid UTF-8 instead of substituting characters, so decode
        // returns null.
        return ByteArray(size).also(input::get).decodeToString(throwOnInvalidSequence = true)
    }
}
