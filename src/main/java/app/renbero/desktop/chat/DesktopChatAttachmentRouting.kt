/*
 * Decides whether and how a chat attachment goes to a peer. Selection and planning both normalize
 * the peer id first and require the TRUSTED state. Selection then asks a picker for a file.
 * Planning keeps each transport that is enabled (and, for BLE, ready) and whose normalized peer
 * ids contain the peer. Dispatch tries the plan's transports in order and stops at the first
 * accepted offer. When none accepts, it falls back to queueing the peer.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.lan.DesktopAttachmentTrustState
import java.io.File

internal fun selectDesktopAttachmentFile(
    peerIdHex: String,
    trust: (String) -> DesktopAttachmentTrustState,
    picker: () -> File?,
): DesktopAttachmentPickerResult {
    // An id that fails normalization is reported as untrusted without calling the trust lookup.
    val peer = normalizeAttachmentPeerId(peerIdHex)
        ?: return DesktopAttachmentPickerResult.Rejected(DesktopAttachmentTrustState.UNTRUSTED)
    val state = trust(peer)
    if (state != DesktopAttachmentTrustState.TRUSTED) {
        return DesktopAttachmentPickerResult.Rejected(state)
    }
    // A null from the picker yields Cancelled rather than a rejection.
    return picker()?.let { DesktopAttachmentPickerResult.Selected(peer, it) }
        ?: DesktopAttachmentPickerResult.Cancelled
}

internal fun planDesktopChatAttachment(facts: DesktopChatAttachmentFacts): DesktopChatAttachmentPlan {
    val peer = normalizeAttachmentPeerId(facts.peerIdHex)
        ?: return DesktopChatAttachmentPlan.Rejected(
            peerIdHex = null,
            trust = DesktopAttachmentTrustState.UNTRUSTED,
        )
    if (facts.trust != DesktopAttachmentTrustState.TRUSTED) {
        return DesktopChatAttachmentPlan.Rejected(peer, facts.trust)
    }

    // Both id sets are normalized, so a mixed-case entry such as ABCDEF0123456789 still matches
    // the lowercased peer; malformed entries are dropped.
    val lanPeers = facts.lanAuthenticatedPeerIds.mapNotNullTo(linkedSetOf(), ::normalizeAttachmentPeerId)
    val blePeers = facts.bleTrustedPeerIds.mapNotNullTo(linkedSetOf(), ::normalizeAttachmentPeerId)
    // LAN is added before BLE, so dispatch offers over LAN first; an empty list sends dispatch
    // straight to the queue.
    val transports = buildList {
        if (facts.lanEnabled && peer in lanPeers) add(DesktopChatAttachmentTransport.LAN)
        if (facts.bleEnabled && facts.bleReady && peer in blePeers) add(DesktopChatAttachmentTransport.BLE)
    }
    return DesktopChatAttachmentPlan.Route(peer, transports)
}

internal fun dispatchDesktopChatAttachment(
    plan: DesktopChatAttachmentPlan,
    offerLan: (String) -> Boolean,
    offerBle: (String) -> Boolean,
    queue: (String) -> Boolean,
): DesktopChatAttachmentDispatch {
    val rejected = plan as? DesktopChatAttachmentPlan.Rejected
    if (rejected != null) {
        return DesktopChatAttachmentDispatch(
            peerIdHex = rejected.peerIdHex,
            outcome = when (rejected.trust) {
                DesktopAttachmentTrustState.BLOCKED -> DesktopChatAttachmentOutcome.REJECTED_BLOCKED
                // TRUSTED never comes from planDesktopChatAttachment's rejections, but it is
                // listed so the when stays exhaustive.
                DesktopAttachmentTrustState.UNTRUSTED,
                DesktopAttachmentTrustState.TRUSTED,
                -> DesktopChatAttachmentOutcome.REJECTED_UNTRUSTED
            },
        )
    }

    val route = plan as DesktopChatAttachmentPlan.Route
    val attempted = mutableListOf<DesktopChatAttachmentTransport>()
    for (transport in route.transports) {
        attempted += transport
        // A throwing offer counts as refused, so the next transport is still tried.
        val offered = runCatching {
            when (transport) {
                DesktopChatAttachmentTransport.LAN -> offerLan(route.peerIdHex)
                DesktopChatAttachmentTransport.BLE -> offerBle(route.peerIdHex)
            }
        }.getOrDefault(false)
        if (offered) {
            return DesktopChatAttachmentDispatch(
                peerIdHex = route.peerIdHex,
                outcome = when (transport) {
                    DesktopChatAttachmentTransport.LAN -> DesktopChatAttachmentOutcome.SENT_LAN
                    DesktopChatAttachmentTransport.BLE -> DesktopChatAttachmentOutcome.SENT_BLE
                },
                attempted = attempted,
            )
        }
    }
    // Exceptions from queueing also count as failure; attempted lists every transport tried, e.g.
    // [LAN, BLE] when both refused.
    val queued = runCatching { queue(route.peerIdHex) }.getOrDefault(false)
    return DesktopChatAttachmentDispatch(
        peerIdHex = route.peerIdHex,
        outcome = if (queued) DesktopChatAttachmentOutcome.WAITING else DesktopChatAttachmentOutcome.QUEUE_FAILED,
        attempted = attempted,
        queueRegistered = queued,
    )
}

// Lowercases the id and accepts it only when it is exactly 16 hex digits.
internal fun normalizeAttachmentPeerId(peerIdHex: String): String? {
    val peer = peerIdHex.lowercase()
    return peer.takeIf { it.length == 16 && it.all { character -> character in "0123456789abcdef" } }
}
