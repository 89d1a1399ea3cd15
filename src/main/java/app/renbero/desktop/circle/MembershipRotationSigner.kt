/*
 * Signs bytes with the identity's key; used for manifests whose epoch is above 1.
 */
package app.renbero.desktop.circle

import app.renbero.desktop.lan.DesktopLanIdentity

internal class MembershipRotationSigner(private val identity: DesktopLanIdentity): (ByteArray) -> ByteArray { override fun invoke(bytes:ByteArray)= identity.sign(bytes) }
