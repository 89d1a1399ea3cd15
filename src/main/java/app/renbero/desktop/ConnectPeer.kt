package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime

import java.util.concurrent.atomic.AtomicReference

internal fun connectPeer(
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    peerId: String,
) {
    // Uses the runtime current at call time. No-op while the LAN runtime reference is null, so no
    // connection is attempted.
    lanRuntime.get()?.connect(peerId)
}
