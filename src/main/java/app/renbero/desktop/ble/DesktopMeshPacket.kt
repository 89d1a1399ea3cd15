/*
 * Holds one mesh packet's fields; recipientId and signature are null when absent.
 */
package app.renbero.desktop.ble

data class DesktopMeshPacket(
    val type: Int,
    val ttl: Int,
    val timestampMs: Long,
    val senderId: ByteArray,
    val recipientId: ByteArray?,
    val payload: ByteArray,
    val signature: ByteArray?,
)
