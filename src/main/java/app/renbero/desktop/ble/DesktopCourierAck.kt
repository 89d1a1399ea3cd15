/*
 * Result of a verified delivery acknowledgement, holding the origin peer id and the message id.
 */
package app.renbero.desktop.ble

data class DesktopCourierAck(
    val originPeerId: ByteArray,
    val messageId: ByteArray,
)
