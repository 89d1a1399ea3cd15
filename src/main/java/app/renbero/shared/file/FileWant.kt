package app.renbero.shared.file

/** FILE_WANT: the receiver pulls the chunks in [missingRanges]. */
data class FileWant(override val fileId: FileId, val missingRanges: List<ChunkRange>) : FileTransferMessage
