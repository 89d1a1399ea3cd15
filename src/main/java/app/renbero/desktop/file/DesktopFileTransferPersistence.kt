/*
 * A session writes its incoming and outgoing offers through this storage. Each call returns false
 * on failure, and the session then undoes or refuses its step.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.media.MediaAttachmentDescriptor

interface DesktopFileTransferPersistence {
    fun saveIncoming(offer: FileOffer, media: MediaAttachmentDescriptor?): Boolean
    fun saveOutgoing(offer: FileOffer, media: MediaAttachmentDescriptor?): Boolean
    fun removeIncoming(fileId: FileId): Boolean
    fun removeOutgoing(fileId: FileId): Boolean
}
