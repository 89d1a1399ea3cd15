/*
 * Exposes an atomic holder as a function value; each coordinator snapshot passed in replaces the
 * previous one, so only the latest is kept.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot

import java.util.concurrent.atomic.AtomicReference

private class CoordinatorSnapshotSetter(
    private val holder: AtomicReference<DesktopBleFileCoordinatorSnapshot?>,
) : (DesktopBleFileCoordinatorSnapshot) -> Unit {
    override fun invoke(snapshot: DesktopBleFileCoordinatorSnapshot) = holder.set(snapshot)
}
