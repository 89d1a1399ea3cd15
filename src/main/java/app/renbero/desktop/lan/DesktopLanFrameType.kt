/*
 * Frame types carried in the codec's type byte, with lookup by wire code.
 */
package app.renbero.desktop.lan

enum class DesktopLanFrameType(val code: Int) {
    HELLO(1),
    NOISE_HANDSHAKE(2),
    NOISE_DATA(3);

    companion object {
        fun from(code: Int): DesktopLanFrameType? = entries.firstOrNull { it.code == code }
    }
}
