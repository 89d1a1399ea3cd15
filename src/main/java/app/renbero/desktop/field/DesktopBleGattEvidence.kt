/*
 * Measures native GATT write progress as the difference between two snapshots' counters, and
 * rejects counters that moved backwards.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleNativeSnapshot

internal data class DesktopBleGattEvidence(
    val accepted: Long,
    val failed: Long,
) {
    init {
        require(accepted >= 0 && failed >= 0)
    }

    companion object {
        fun between(baseline: DesktopBleNativeSnapshot, current: DesktopBleNativeSnapshot): DesktopBleGattEvidence {
            require(current.writtenFrames >= baseline.writtenFrames && current.writeFailures >= baseline.writeFailures) {
                "native GATT counters moved backwards"
            }
            return DesktopBleGattEvidence(
                accepted = current.writtenFrames - baseline.writtenFrames,
                failed = current.writeFailures - baseline.writeFailures,
            )
        }
    }

    /**
     * Example: baseline 10 written and 2 failed, current 14 and 2, gives accepted 4 and failed 0,
     * so clean is true.
     */
    val clean: Boolean get() = accepted > 0 && failed == 0L
}
