package app.renbero.desktop

import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopBlePrivateFileSnapshot
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot

internal object DesktopBleCapabilityPolicy {
    /**
     * BLE capabilities require BLE to be enabled, the native carrier to be
     * available and at least one trusted link on the relevant channel.
     */
    fun evaluate(
        enabled: Boolean,
        native: DesktopBleNativeSnapshot,
        bridge: DesktopCourierBridgeSnapshot,
        file: DesktopBlePrivateFileSnapshot = DesktopBlePrivateFileSnapshot(),
        directFileFieldProven: Boolean = false,
    ): DesktopBleCapabilities {
        // Carrier and file readiness count trusted links on different snapshots, so one can be
        // true while the other is false.
        val ready = enabled && native.available && bridge.trustedLinks > 0
        // Reachability further requires directFileFieldProven.
        val fileReady = enabled && native.available && file.trustedLinks > 0
        // courierFileReachable keeps its default of false.
        return DesktopBleCapabilities(
            opaqueCarrierReady = ready,
            directFileSoftwareReady = fileReady,
            directFileReachable = fileReady && directFileFieldProven,
        )
    }
}
