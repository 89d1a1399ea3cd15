/*
 * Satisfies the desktop file-transfer persistence contract without storing anything, so saves and
 * removals of offers and media descriptors have no effect.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.media.MediaAttachmentDescriptor

/** Keeps nothing and reports every operation as successful. */
object VolatileDesktopFileTransferPersistence : DesktopFileTransferPersistence {
    /**
     * Callers always see true, so none of their failure branches ever run.
     */
    override fun saveIncoming(offer: FileOffer, media: MediaAttachmentDescriptor?): Boolean = true

    override fun saveOutgoing(offer: FileOffer, media: MediaAttachmentDescriptor?): Boolean = true

    override fun removeIncoming(fileId: FileId): Boolean = true

    override fun removeOutgoing(fileId: FileId): Boolean = true
}
