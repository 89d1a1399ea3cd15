/*
 * Maps each private message kind to its wire code; from returns null for codes no entry uses.
 */
package app.renbero.desktop.ble

enum class DesktopPrivateMessageType(val code: Int) {
    CHAT(1),
    DELIVERY_ACK(2),
    READ_RECEIPT(3),
    FILE_TRANSFER(16),
    CIRCLE_CONTROL(17),
    TRUST_CONTROL(18);

    companion object {
        fun from(code: Int): DesktopPrivateMessageType? = entries.firstOrNull { it.code == code }
    }
}
