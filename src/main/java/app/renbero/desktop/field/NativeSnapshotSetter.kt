/*
 * Wraps an atomic holder as a function; each native snapshot passed in overwrites the stored one.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleNativeSnapshot

import java.util.concurrent.atomic.AtomicReference

private class NativeSnapshotSetter(
    private val holder: AtomicReference<DesktopBleNativeSnapshot?>,
) : (DesktopBleNativeSnapshot) -> Unit {
    override fun invoke(snapshot: DesktopBleNativeSnapshot) = holder.set(snapshot)
}
