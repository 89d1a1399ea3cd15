/*
 * Names shown for the local person and device, with defaults.
 */
package app.renbero.desktop.lan

data class DesktopLocalProfile(
    val personName: String = "ChatOffline user",
    val deviceName: String = "Desktop",
)
