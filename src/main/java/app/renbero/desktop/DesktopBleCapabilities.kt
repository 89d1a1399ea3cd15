/*
 * Holds BLE readiness flags; every flag except opaqueCarrierReady defaults to false.
 */
package app.renbero.desktop

internal data class DesktopBleCapabilities(
    val opaqueCarrierReady: Boolean,
    val directFileSoftwareReady: Boolean = false,
    val directFileReachable: Boolean = false,
    val courierFileReachable: Boolean = false,
)
