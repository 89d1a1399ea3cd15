/*
 * Progress snapshot that a session reports for one transfer in either direction.
 */
package app.renbero.desktop.file

data class DesktopFileTransferProgress(
    val fileIdHex: String,
    val storedChunks: Int,
    val chunkCount: Int,
    val incoming: Boolean,
    val paused: Boolean = false
)
