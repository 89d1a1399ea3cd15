/*
 * One stored courier packet with its message id, destination and creation time.
 */
package app.renbero.desktop.ble

data class DesktopCourierEntry(
    val messageId: ByteArray,
    val destinationId: ByteArray,
    val createdAtMs: Long,
    val rawPacket: ByteArray,
)
