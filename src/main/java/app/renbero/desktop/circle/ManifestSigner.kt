/*
 * Signs bytes with the identity's key; used for epoch-1 circle manifests.
 */
package app.renbero.desktop.circle

import app.renbero.desktop.lan.DesktopLanIdentity

internal class ManifestSigner(private val identity: DesktopLanIdentity): (ByteArray) -> ByteArray { override fun invoke(bytes:ByteArray)= identity.sign(bytes) }
