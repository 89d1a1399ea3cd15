package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime

import java.util.concurrent.atomic.AtomicReference

private suspend fun connectPeer(lanRuntime: AtomicReference<DesktopLanRuntime>, peerId: String) {
  // Uses the runtime current at call time; does nothing when none is set.
  lanRuntime.get()?.connect(peerId)
}
