/*
 * Decoded BLE frame: packet id, zero-based index, frame count, payload bytes.
 */
package app.renbero.desktop.ble

internal data class DesktopBleFrame(val frameId: Int, val index: Int, val total: Int, val chunk: ByteArray)
