/*
 * A single journal entry: one peer's offer in one direction plus optional media, under a key
 * unique per peer, direction and file id.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileOffer
import app.renbero.shared.media.MediaAttachmentDescriptor

internal data class DesktopFileTransferStateRecord(
    val peerIdHex: String,
    val direction: DesktopFileTransferStateDirection,
    val offer: FileOffer,
    val media: MediaAttachmentDescriptor? = null
) {
    /**
     * For example, peer 0123456789abcdef with an outgoing file whose bytes are 0a0b gives
     * 0123456789abcdef:2:0a0b.
     */
    val key: String get() = "$peerIdHex:${direction.code}:${offer.fileId.copyBytes().hex()}"

    init {
        // Only lower-case hex is accepted, so the key matches what persistenceFor produces.
        require(peerIdHex.length == 16 && peerIdHex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "invalid FILE state peer"
        }
        require(media == null || media.fileId == offer.fileId) {
            "FILE state media does not match offer"
        }
    }
}
