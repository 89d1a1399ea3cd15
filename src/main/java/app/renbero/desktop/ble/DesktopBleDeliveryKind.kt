/*
 * Codes are written as the first byte of each journal record.
 */
package app.renbero.desktop.ble

enum class DesktopBleDeliveryKind(val code: Int) {
    PENDING(0x01),
    ACCEPTED(0x02)
}
