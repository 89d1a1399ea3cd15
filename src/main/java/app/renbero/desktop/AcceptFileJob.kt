/*
 * Accepts a peer's file through the current BLE coordinator, if one is set, and swallows any
 * exception from the id conversion or the call.
 */
package app.renbero.desktop

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import java.util.concurrent.atomic.AtomicReference

internal suspend fun acceptFileJob(
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    peerId: String,
    fileId: String,
) {
    runCatching { bleFileCoordinator.get()?.accept(peerId, fileId.toFileId()) }
}
