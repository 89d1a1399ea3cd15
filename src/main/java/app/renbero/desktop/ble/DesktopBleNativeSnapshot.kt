/*
 * Holds one immutable view of the transport: availability, adapter state, connected peers, frame
 * and packet counters, and a status line.
 */
package app.renbero.desktop.ble

data class DesktopBleNativeSnapshot(
    val available: Boolean = false,
    val state: String = "stopped",
    val peers: Map<String, Int> = emptyMap(),
    val writtenFrames: Long = 0,
    val writeFailures: Long = 0,
    val receivedPackets: Long = 0,
    val invalidFrames: Long = 0,
    val pendingFrameAssemblies: Int = 0,
    val status: String = "BLE остановлен",
)
