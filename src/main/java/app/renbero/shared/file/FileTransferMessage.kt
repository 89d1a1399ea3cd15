/*
 * Sealed, so the codec's when expressions over the eight FILE_* kinds must stay exhaustive.
 */
package app.renbero.shared.file

/** One FILE_* protocol message; every message names the file it belongs to. */
sealed interface FileTransferMessage {
    val fileId: FileId
}
