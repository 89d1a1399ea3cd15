/*
 * Immutable snapshot of LAN runtime state (status text, peer and incoming lists, last transfer
 * progress, completion counters, per-key chat message lists, trusted IDs); the peer counts are
 * derived from the peer list.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.chat.DesktopChatMessage

data class DesktopLanRuntimeSnapshot(
    val status: String = "LAN запускается…",
    val localPeerIdHex: String? = null,
    val peers: List<DesktopLanPeerView> = emptyList(),
    val incoming: List<DesktopLanIncomingView> = emptyList(),
    val lastProgress: DesktopLanTransferProgress? = null,
    val completedIncoming: Int = 0,
    val completedOutgoing: Int = 0,
    val conversations: Map<String, List<DesktopChatMessage>> = emptyMap(),
    val trustedPeerIds: Set<String> = emptySet(),
) {
    /**
     * Recounted from peers on every read, so it always matches the list.
     */
    val connectedPeers: Int get() = peers.count(DesktopLanPeerView::connected)
    val authenticatedPeers: Int get() = peers.count(DesktopLanPeerView::authenticated)
}
