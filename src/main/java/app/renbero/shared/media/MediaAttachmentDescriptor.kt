package app.renbero.shared.media

import app.renbero.shared.file.FileId

/** Media metadata for one offered file; [detectedMime] must match the file offer's MIME. */
data class MediaAttachmentDescriptor(
    val fileId: FileId,
    val kind: MediaKind,
    val detectedMime: String,
)
