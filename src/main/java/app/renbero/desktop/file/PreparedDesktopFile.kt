/*
 * Carries one prepared file's identity, size, chunk layout, content hash and key, plus its
 * transfer state.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId

/**
 * Defaults give an outgoing, unpaused, unfinished transfer with no bound peer.
 */
data class PreparedDesktopFile(
    val fileId: FileId,
    val displayName: String,
    val byteCount: Long,
    val chunkSize: Int,
    val chunkCount: Int,
    val contentSha256: ByteArray,
    val contentKey: ByteArray,
    val direction: DesktopTransferDirection = DesktopTransferDirection.OUTGOING,
    val boundPeerIdHex: String? = null,
    val pausedByUser: Boolean = false,
    val completed: Boolean = false,
)
