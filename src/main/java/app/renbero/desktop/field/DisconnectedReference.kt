/*
 * Adapts the coordinator's disconnected call into a function that takes a device address string.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleFileCoordinator

private class DisconnectedReference(
    private val coordinator: DesktopBleFileCoordinator,
) : (String) -> Unit {
    override fun invoke(address: String) = coordinator.disconnected(address)
}
