/*
 * Carries one sealed chunk. Equality compares the sealed bytes by content, while the hash uses
 * only the file id and index, which equal chunks always share.
 */
package app.renbero.shared.file

/** FILE_CHUNK: one sealed chunk, answering a FILE_WANT. */
data class FileChunk(
    override val fileId: FileId,
    val chunkIndex: Int,
    val sealedBytes: ByteArray,
) : FileTransferMessage {
    override fun equals(other: Any?): Boolean = other is FileChunk && other.fileId == fileId &&
        other.chunkIndex == chunkIndex && other.sealedBytes.contentEquals(sealedBytes)

    override fun hashCode(): Int = 31 * fileId.hashCode() + chunkIndex
}
