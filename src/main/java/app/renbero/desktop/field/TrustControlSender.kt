/*
 * Adapts coordinator.sendTrustControl into a function of address and payload and returns its
 * Boolean result.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleFileCoordinator

private class TrustControlSender(
    private val coordinator: DesktopBleFileCoordinator,
) : (String, ByteArray) -> Boolean {
    override fun invoke(address: String, payload: ByteArray) = coordinator.sendTrustControl(address, payload)
}
