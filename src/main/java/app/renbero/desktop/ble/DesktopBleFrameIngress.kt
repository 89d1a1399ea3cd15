/*
 * Outcome of adding a frame: whole packet, more frames needed, or rejected input.
 */
package app.renbero.desktop.ble

internal sealed class DesktopBleFrameIngress {
    data class Packet(val bytes: ByteArray) : DesktopBleFrameIngress()
    data object Incomplete : DesktopBleFrameIngress()
    data object Invalid : DesktopBleFrameIngress()
}
