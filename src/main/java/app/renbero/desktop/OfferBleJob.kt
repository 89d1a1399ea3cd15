/*
 * Offers a prepared file to a peer over BLE, then writes into the matching transfer's status
 * whether the offer started.
 */
package app.renbero.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.file.PreparedDesktopFile
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

internal suspend fun offerBleJob(
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    peerId: String,
    prepared: PreparedDesktopFile,
    transferId: String?,
    transfers: SnapshotStateList<DesktopTransfer>,
) {
    // The safe call gives null when no coordinator is set, so sent is false in that case.
    val sent = bleFileCoordinator.get()?.offer(peerId, prepared) != null
    // The transfers snapshot list is changed only on the Swing event thread, and a null transferId
    // leaves every entry unchanged.
    SwingUtilities.invokeLater {
        transferId?.let { id ->
            transfers.replace(id) {
                it.copy(
                    status = if (sent) {
                        "Предложение отправлено по BLE"
                    } else {
                        "BLE-передача не началась"
                    },
                )
            }
        }
    }
}
