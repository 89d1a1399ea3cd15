/*
 * Describes an attachment plan: either a route with a normalized peer and the transports to try in
 * order, or a rejection that keeps the trust state.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.lan.DesktopAttachmentTrustState

internal sealed interface DesktopChatAttachmentPlan {
    data class Route(
        val peerIdHex: String,
        val transports: List<DesktopChatAttachmentTransport>,
    ) : DesktopChatAttachmentPlan

    data class Rejected(
        val peerIdHex: String?,
        val trust: DesktopAttachmentTrustState,
    ) : DesktopChatAttachmentPlan
}
