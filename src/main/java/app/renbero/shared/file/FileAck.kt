package app.renbero.shared.file

/** FILE_ACK: the outcome of a transfer; the byte count is non-zero only for VERIFIED_COMPLETE. */
data class FileAck(
    override val fileId: FileId,
    val status: FileAckStatus,
    val storedAndVerifiedBytes: Long,
) : FileTransferMessage
