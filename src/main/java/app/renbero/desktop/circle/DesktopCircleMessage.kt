/*
 * Immutable circle message; the controller records delivery progress by replacing it with a copy.
 */
package app.renbero.desktop.circle

data class DesktopCircleMessage(
    val idHex:String,
    val text:String,
    val outgoing:Boolean,
    val timestampMs:Long,
    val deliveredDevices:Int=0,
    val targetDevices:Int=0,
)
