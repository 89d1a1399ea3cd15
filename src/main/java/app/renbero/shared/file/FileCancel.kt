package app.renbero.shared.file

/** FILE_CANCEL: either side drops the transfer. */
data class FileCancel(override val fileId: FileId) : FileTransferMessage
