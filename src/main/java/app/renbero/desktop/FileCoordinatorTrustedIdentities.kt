/*
 * Hands the file coordinator the runtime's trusted transport identities as a provider that queries
 * the runtime on every invocation.
 */
package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanTrustedIdentity

internal fun fileCoordinatorTrustedIdentities(runtime: DesktopLanRuntime): () -> List<DesktopLanTrustedIdentity> =
    runtime::trustedTransportIdentities
