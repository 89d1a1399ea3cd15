/*
 * Codes are written as the second byte of each journal record.
 */
package app.renbero.desktop.ble

enum class DesktopBleDeliveryPurpose(val code: Int) {
    GENERIC(0x00),
    INCOMING_ACCEPT(0x01),
    INCOMING_WANT(0x02),
    VERIFIED_COMPLETE_ACK(0x03),
    TRUST_CONTROL(0x04)
}
