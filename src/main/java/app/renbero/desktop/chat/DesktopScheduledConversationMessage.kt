/*
 * Holds one scheduled text for a peer, with its creation and send times.
 */
package app.renbero.desktop.chat

data class DesktopScheduledConversationMessage(
    val messageIdHex: String,
    val peerIdHex: String,
    val createdAtMs: Long,
    val sendAtMs: Long,
    val text: String,
)
