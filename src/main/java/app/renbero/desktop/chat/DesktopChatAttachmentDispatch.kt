/*
 * Records how an attachment send ended, which transports were tried, and whether it was queued.
 */
package app.renbero.desktop.chat

data class DesktopChatAttachmentDispatch(
    val peerIdHex: String?,
    val outcome: DesktopChatAttachmentOutcome,
    val attempted: List<DesktopChatAttachmentTransport> = emptyList(),
    val queueRegistered: Boolean = false,
)
