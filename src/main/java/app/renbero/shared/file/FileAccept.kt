package app.renbero.shared.file

/** FILE_ACCEPT: the receiver's storage budget and the chunk ranges it still lacks. */
data class FileAccept(
    override val fileId: FileId,
    val storageBudgetBytes: Long,
    val missingRanges: List<ChunkRange>,
) : FileTransferMessage
