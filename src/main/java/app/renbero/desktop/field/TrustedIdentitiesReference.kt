/*
 * Adapts the LAN trust store into a supplier that reads the trusted identities again on every
 * call.
 */
package app.renbero.desktop.field

import app.renbero.desktop.lan.DesktopLanTrustStore
import app.renbero.desktop.lan.DesktopLanTrustedIdentity

private class TrustedIdentitiesReference(
    private val store: DesktopLanTrustStore,
) : () -> List<DesktopLanTrustedIdentity> {
    override fun invoke(): List<DesktopLanTrustedIdentity> = store.trustedIdentities()
}
