/*
 * Snapshot of one incoming file transfer for display: its size, chunk progress and accept and
 * pause state.
 */
package app.renbero.desktop.lan

data class DesktopLanIncomingView(
    val fileIdHex: String,
    val displayName: String,
    val byteCount: Long,
    val peerIdHex: String,
    val storedChunks: Int,
    val chunkCount: Int,
    val accepted: Boolean,
    val paused: Boolean,
)
