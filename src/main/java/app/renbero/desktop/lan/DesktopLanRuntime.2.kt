package app.renbero.desktop.lan

import app.renbero.shared.file.FileId

private fun FileId.key(): String = copyBytes().toHex()

/**
 * Negative bytes print unsigned, e.g. -1 becomes "ff".
 */
private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

/**
 * Picks the peer to address: the requested peer, else the bound peer, else the only authenticated peer.
 * Returns null when bound and requested peers disagree or the chosen peer is not authenticated.
 */
internal fun resolveDesktopLanRecipient(
    boundPeerIdHex: String?,
    requestedPeerIdHex: String?,
    authenticatedPeerIds: Set<String>,
): String? {
    // Ids compare case-insensitively, so all three inputs are lowercased.
    val authenticated = authenticatedPeerIds.mapTo(mutableSetOf()) { peer -> peer.lowercase() }
    val bound = boundPeerIdHex?.lowercase()
    val requested = requestedPeerIdHex?.lowercase()
    if (bound != null && requested != null && bound != requested) return null
    // With neither a requested nor a bound peer, a recipient is chosen only when exactly one peer
    // is authenticated; none or several give null.
    val recipient = requested ?: bound ?: authenticated.singleOrNull()
    // A requested peer that is not authenticated gives null; it never falls back to the bound
    // peer.
    return recipient?.takeIf(authenticated::contains)
}

/** Normalized trusted peer ids with the blocked ones removed. */
internal fun resolveDesktopTrustedAttachmentPeerIds(
    trustedPeerIds: Set<String>,
    blockedPeerIds: Set<String>,
): Set<String> {
    val blocked = blockedPeerIds.mapNotNullTo(mutableSetOf(), ::normalizeDesktopAttachmentPeerId)
    return trustedPeerIds
        .mapNotNullTo(linkedSetOf(), ::normalizeDesktopAttachmentPeerId)
        .minus(blocked)
}

/** Lowercases the id and accepts it only as 16 hex characters. */
private fun normalizeDesktopAttachmentPeerId(peerIdHex: String): String? =
    peerIdHex.lowercase().takeIf { candidate ->
        candidate.length == 16 && candidate.all { character -> character in "0123456789abcdef" }
    }

private fun String.hexBytes(): ByteArray {
    // Uppercase digits or an odd length throw IllegalArgumentException.
    require(length % 2 == 0 && all { character -> character in "0123456789abcdef" })
    return chunked(2)
        .map { pair -> pair.toInt(16).toByte() }
        .toByteArray()
}
