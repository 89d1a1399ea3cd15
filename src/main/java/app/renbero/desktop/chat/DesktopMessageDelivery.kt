/*
 * Delivery states with integer wire codes; fromWire returns null for unknown codes.
 */
package app.renbero.desktop.chat

enum class DesktopMessageDelivery(val wire: Int) {
    PENDING(1),
    SENT(2),
    DELIVERED(3),
    FAILED(4);

    companion object {
        fun fromWire(value: Int): DesktopMessageDelivery? = entries.firstOrNull { it.wire == value }
    }
}
