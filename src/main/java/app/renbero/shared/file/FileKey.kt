/*
 * Carries a file's content key. Equality compares the key bytes by content, while the hash uses
 * only the file id, which equal keys always share.
 */
package app.renbero.shared.file

/** FILE_KEY: the 32-byte content key, sent only after FILE_ACCEPT. */
data class FileKey(override val fileId: FileId, val contentKey: ByteArray) : FileTransferMessage {
    override fun equals(other: Any?): Boolean =
        other is FileKey && other.fileId == fileId && other.contentKey.contentEquals(contentKey)

    override fun hashCode(): Int = fileId.hashCode()
}
