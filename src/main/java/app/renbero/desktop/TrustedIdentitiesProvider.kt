/*
 * Turns the runtime's trustedTransportIdentities into a no-argument provider that asks the runtime
 * again on every call.
 */
package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanTrustedIdentity

internal fun trustedIdentitiesProvider(runtime: DesktopLanRuntime): () -> List<DesktopLanTrustedIdentity> =
    runtime::trustedTransportIdentities
