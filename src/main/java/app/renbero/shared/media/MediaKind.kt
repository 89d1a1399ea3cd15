/*
 * Defines the media kinds an attachment may have. fromCode turns a wire byte back into a kind, and
 * both decoders refuse a null result.
 */
package app.renbero.shared.media

/** Kind of a media attachment; code is the wire value, so these numbers must stay fixed. */
enum class MediaKind(val code: Int) {
    AUDIO(1),
    VIDEO(2);

    companion object {
        /** Returns null for a code that no kind carries. */
        fun fromCode(code: Int): MediaKind? = entries.firstOrNull { it.code == code }
    }
}
