/*
 * Says which edge a registry update crossed; both false means nothing changed.
 */
package app.renbero.desktop.ble

internal data class DesktopBlePeerTransition(val connected: Boolean = false, val disconnected: Boolean = false)
