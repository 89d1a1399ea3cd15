/*
 * Gives the four outcomes of an attach call: Cancelled when no file was chosen, Rejected with the
 * trust state seen, Failed with a message, or Ready with the bound file and its dispatch.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.desktop.lan.DesktopAttachmentTrustState

sealed interface DesktopRecipientAttachmentResult {
    data object Cancelled : DesktopRecipientAttachmentResult
    data class Rejected(val trust: DesktopAttachmentTrustState) : DesktopRecipientAttachmentResult
    data class Failed(val message: String) : DesktopRecipientAttachmentResult
    data class Ready(
        val prepared: PreparedDesktopFile,
        val dispatch: DesktopChatAttachmentDispatch,
    ) : DesktopRecipientAttachmentResult
}
