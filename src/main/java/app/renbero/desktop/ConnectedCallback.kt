/*
 * Adapts this bridge's connected method into a one-string callback bound to it.
 */
package app.renbero.desktop

import app.renbero.desktop.ble.DesktopCourierBridge

internal fun connectedCallback(bridge: DesktopCourierBridge): (String) -> Unit = bridge::connected
