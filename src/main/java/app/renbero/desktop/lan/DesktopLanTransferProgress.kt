package app.renbero.desktop.lan

/** Progress of one file transfer. */
data class DesktopLanTransferProgress(
    val fileIdHex: String,
    val storedChunks: Int,
    val chunkCount: Int,
    val incoming: Boolean,
    val paused: Boolean = false,
)
