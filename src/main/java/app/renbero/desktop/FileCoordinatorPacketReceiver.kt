/*
 * Exposes this file coordinator's receive as a (String, ByteArray) -> Boolean packet handler.
 */
package app.renbero.desktop

import app.renbero.desktop.ble.DesktopBleFileCoordinator

internal fun fileCoordinatorPacketReceiver(coordinator: DesktopBleFileCoordinator): (String, ByteArray) -> Boolean =
    coordinator::receive
