/*
 * Immutable snapshot of the BLE file coordinator's transport state, incoming files, optional
 * progress, completion counters and status text, all defaulted so an empty constructor gives a
 * starting state.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopFileTransferProgress

data class DesktopBleFileCoordinatorSnapshot(
    val transport: DesktopBlePrivateFileSnapshot = DesktopBlePrivateFileSnapshot(),
    val incoming: List<DesktopBleIncomingFile> = emptyList(),
    val progress: DesktopFileTransferProgress? = null,
    val completedIncoming: Long = 0,
    val completedOutgoing: Long = 0,
    val status: String = "BLE FILE ожидает доверенное устройство",
)
