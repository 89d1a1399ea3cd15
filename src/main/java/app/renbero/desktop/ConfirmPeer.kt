/*
 * Confirms a peer through the LAN runtime current at call time, and does nothing while that
 * reference is null.
 */
package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime

import java.util.concurrent.atomic.AtomicReference

internal fun confirmPeer(
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    peerId: String,
) {
    lanRuntime.get()?.confirm(peerId)
}
