/*
 * Holds a message id, a remaining-copies count and a sealed payload, all as raw values.
 */
package app.renbero.desktop.ble

data class DesktopCourierEnvelope(
    val messageId: ByteArray,
    val copiesLeft: Int,
    val sealedPayload: ByteArray,
)
