/*
 * Sends a file offer to a peer through the LAN runtime, and does nothing when no runtime is
 * currently set.
 */
package app.renbero.desktop

import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.desktop.lan.DesktopLanRuntime
import java.util.concurrent.atomic.AtomicReference

internal suspend fun offerToPeerJob(
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    peerId: String,
    prepared: PreparedDesktopFile,
) {
    lanRuntime.get()?.offerToPeer(peerId, prepared)
}
