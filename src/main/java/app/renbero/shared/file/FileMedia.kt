package app.renbero.shared.file

import app.renbero.shared.media.MediaAttachmentDescriptor

/** FILE_MEDIA: media metadata, sent before the content key. */
data class FileMedia(override val fileId: FileId, val descriptor: MediaAttachmentDescriptor) : FileTransferMessage
