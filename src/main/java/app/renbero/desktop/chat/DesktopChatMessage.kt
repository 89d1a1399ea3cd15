/*
 * A value record for one chat message, holding its direction, time, text and delivery state, plus
 * edit, deletion, pin and reaction-count fields.
 */
package app.renbero.desktop.chat

data class DesktopChatMessage(
    val messageIdHex: String,
    val peerIdHex: String,
    val outgoing: Boolean,
    val timestampMs: Long,
    val text: String,
    val delivery: DesktopMessageDelivery,
    val edited: Boolean = false,
    val deletedForEveryone: Boolean = false,
    val pinned: Boolean = false,
    val reactionCounts: Map<String, Int> = emptyMap(),
)
