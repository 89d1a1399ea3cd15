/*
 * Result of an attachment picker: a chosen file for a peer, a cancellation, or a rejection
 * carrying the trust state.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.lan.DesktopAttachmentTrustState

import java.io.File

sealed interface DesktopAttachmentPickerResult {
    data class Selected(val peerIdHex: String, val file: File) : DesktopAttachmentPickerResult
    data object Cancelled : DesktopAttachmentPickerResult
    data class Rejected(val trust: DesktopAttachmentTrustState) : DesktopAttachmentPickerResult
}
