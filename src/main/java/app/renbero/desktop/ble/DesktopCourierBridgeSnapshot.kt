/*
 * Immutable courier bridge counts, each field defaulting to zero for an empty snapshot.
 */
package app.renbero.desktop.ble

data class DesktopCourierBridgeSnapshot(
    val trustedLinks: Int = 0,
    val stored: Int = 0,
    val accepted: Long = 0,
    val rejected: Long = 0,
    val forwarded: Long = 0,
    val acknowledged: Long = 0,
    val announcements: Long = 0,
)
