package app.renbero.shared.chat

/**
 * What a [ChatActionEvent] does to its target message. [wire] is the kind byte of [ChatActionCodec].
 */
enum class ChatActionKind(val wire: Int) {
    /** Payload: the new UTF-8 text. */
    EDIT_TEXT(1),
    /** Payload: empty. */
    DELETE_FOR_EVERYONE(2),
    /** Payload: the UTF-8 reaction, such as an emoji. */
    REACTION_SET(3),
    /** Payload: the UTF-8 reaction being withdrawn. */
    REACTION_REMOVE(4),
    /** Payload: one byte, 1 pinned or 0 unpinned. */
    PIN_STATE(5),
    /** Payload: the 8-byte big-endian lifetime in milliseconds, 0 for off. */
    DISAPPEARING_POLICY(6);

    companion object {
        fun fromWire(value: Int): ChatActionKind? = entries.firstOrNull { it.wire == value }
    }
}
