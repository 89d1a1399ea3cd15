/*
 * Bundles a peer's trust state with LAN and BLE enablement, readiness, and the sets of
 * authenticated or trusted peer ids.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.lan.DesktopAttachmentTrustState

data class DesktopChatAttachmentFacts(
    val peerIdHex: String,
    val trust: DesktopAttachmentTrustState,
    val lanEnabled: Boolean,
    val lanAuthenticatedPeerIds: Set<String>,
    val bleEnabled: Boolean,
    val bleReady: Boolean,
    val bleTrustedPeerIds: Set<String>,
)
