/*
 * Rebuilds resume state from restored prepared files. Files with no bound peer are skipped.
 * Unfinished outgoing files are grouped by peer hex. Incoming files map their hex file id to the
 * peer, and the ones paused by the user are also collected. The mutable collections are copied to
 * read-only ones for the returned seed.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopTransferDirection
import app.renbero.desktop.file.PreparedDesktopFile

fun loadDesktopLanRecoverySeed(files: DesktopFilePreparer): DesktopLanRecoverySeed {
    val outgoingByPeer = mutableMapOf<String, MutableList<PreparedDesktopFile>>()
    val acceptedIncomingPeers = mutableMapOf<String, String>()
    val pausedIncoming = mutableSetOf<String>()

    for (prepared in files.restorePrepared()) {
        // This skip applies to every direction, including legacy entries.
        val peerHex = prepared.boundPeerIdHex ?: continue
        val fileHex = prepared.fileId.copyBytes().toHex()

        when (prepared.direction) {
            DesktopTransferDirection.OUTGOING -> {
                // Completed outgoing files are dropped, and the rest keep restore order within
                // each peer list.
                if (!prepared.completed) {
                    outgoingByPeer.getOrPut(peerHex) { mutableListOf() }.add(prepared)
                }
            }
            DesktopTransferDirection.INCOMING -> {
                // If two incoming files share a hex id, the later one's peer wins.
                acceptedIncomingPeers[fileHex] = peerHex
                if (prepared.pausedByUser) {
                    pausedIncoming.add(fileHex)
                }
            }
            DesktopTransferDirection.LEGACY_UNKNOWN -> Unit
        }
    }

    return DesktopLanRecoverySeed(
        outgoingByPeer = outgoingByPeer.mapValues { (_, value) -> value.toList() },
        acceptedIncomingPeers = acceptedIncomingPeers.toMap(),
        pausedIncoming = pausedIncoming.toSet()
    )
}

/**
 * Each byte becomes two lowercase hex digits, so byte -1 gives ff.
 */
private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

data class DesktopLanRecoverySeed(
    val outgoingByPeer: Map<String, List<PreparedDesktopFile>>,
    val acceptedIncomingPeers: Map<String, String>,
    val pausedIncoming: Set<String>
)
