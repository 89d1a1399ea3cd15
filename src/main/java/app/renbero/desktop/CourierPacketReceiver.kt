/*
 * Exposes this bridge's receive as a (String, ByteArray) -> Boolean packet handler.
 */
package app.renbero.desktop

import app.renbero.desktop.ble.DesktopCourierBridge

internal fun courierPacketReceiver(bridge: DesktopCourierBridge): (String, ByteArray) -> Boolean =
    bridge::receive
