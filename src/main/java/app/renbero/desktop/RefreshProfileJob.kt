/*
 * Asks the current LAN runtime to refresh its profile, and makes no call when no runtime is set.
 */
package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime
import java.util.concurrent.atomic.AtomicReference

internal suspend fun refreshProfileJob(
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
) {
    lanRuntime.get()?.refreshProfile()
}
