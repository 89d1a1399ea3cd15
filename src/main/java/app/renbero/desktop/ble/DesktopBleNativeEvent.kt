package app.renbero.desktop.ble

/**
 * Sealed, so a when over these events is checked for exhaustiveness and needs no else branch.
 */
sealed class DesktopBleNativeEvent {
    data class Hello(val protocol: Int) : DesktopBleNativeEvent()
    data class State(val value: String) : DesktopBleNativeEvent()
    data class Peer(val id: String, val connected: Boolean, val mtu: Int) : DesktopBleNativeEvent()
    // Generated equals compares bytes by reference; hashCode and toString use the array's content.
    data class Frame(val id: String, val bytes: ByteArray) : DesktopBleNativeEvent()
    data class Write(val id: String, val accepted: Boolean, val bytes: Int) : DesktopBleNativeEvent()
}
