/*
 * Shuts down the desktop runtimes when the Compose effect is disposed. It cancels the start job
 * and then clears each shared reference. getAndSet means a second dispose finds null and closes
 * nothing again. Readers such as attachWithRuntime then see a missing runtime.
 */
package app.renbero.desktop

import androidx.compose.runtime.DisposableEffectResult

import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.circle.DesktopCircleController
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopCourierBridge

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

internal class RuntimeDisposer(
    private val startJob: Job,
    private val bleTransport:
        AtomicReference<DesktopBleNativeTransport?>,
    private val bleFileCoordinator:
        AtomicReference<DesktopBleFileCoordinator?>,
    private val courierBridge: AtomicReference<DesktopCourierBridge?>,
    private val lanRuntime: AtomicReference<DesktopLanRuntime?>,
    private val circleController: AtomicReference<DesktopCircleController?>
) : DisposableEffectResult {
    override fun dispose() {
        // The start job is cancelled before any reference is cleared.
        startJob.cancel()
        bleTransport.getAndSet(null)?.close()
        // The file coordinator and the courier bridge are only dropped, not closed.
        bleFileCoordinator.set(null)
        courierBridge.set(null)
        lanRuntime.getAndSet(null)?.close()
        circleController.getAndSet(null)?.close()
    }
}
