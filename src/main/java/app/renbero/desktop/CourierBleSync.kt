/*
 * Starts the native BLE transport when bleCourierFiles is on and closes it otherwise, reading the
 * setting afresh on each call.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.ble.DesktopBleNativeTransport

internal suspend fun syncCourierBle(
    adapter: DesktopBleNativeTransport,
    settings: MutableState<DesktopSettings>,
) {
    if (settings.value.bleCourierFiles) {
        adapter.start()
    } else {
        adapter.close()
    }
}
