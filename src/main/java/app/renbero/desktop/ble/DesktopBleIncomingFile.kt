/*
 * Immutable record of one incoming file offered by a peer, with its transfer progress.
 */
package app.renbero.desktop.ble

/**
 * Defaults describe an unaccepted, unpaused file with zero stored chunks and zero chunk count.
 */
data class DesktopBleIncomingFile(val peerIdHex: String, val fileIdHex: String, val displayName: String, val byteCount: Long, val detectedMime: String, val accepted: Boolean = false, val storedChunks: Int = 0, val chunkCount: Int = 0, val paused: Boolean = false)
