package app.renbero.desktop.lan

import app.renbero.desktop.file.PreparedDesktopFile

/**
 * The keys of acceptedIncomingPeers and the entries of pausedIncoming are lowercase hex file ids.
 */
data class DesktopLanRecoverySeed(
    val outgoingByPeer: Map<String, List<PreparedDesktopFile>>,
    val acceptedIncomingPeers: Map<String, String>,
    val pausedIncoming: Set<String>
)
