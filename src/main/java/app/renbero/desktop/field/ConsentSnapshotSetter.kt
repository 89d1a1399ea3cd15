/*
 * Wraps an atomic holder as a function, so each consent snapshot passed in replaces the stored
 * one.
 */
package app.renbero.desktop.field

import java.util.concurrent.atomic.AtomicReference

private class ConsentSnapshotSetter(
    private val holder: AtomicReference<DesktopFieldTrustConsentSnapshot?>,
) : (DesktopFieldTrustConsentSnapshot) -> Unit {
    override fun invoke(snapshot: DesktopFieldTrustConsentSnapshot) = holder.set(snapshot)
}
