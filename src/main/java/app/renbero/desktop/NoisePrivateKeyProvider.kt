/*
 * Wraps this identity's noisePrivateKey as a provider that calls it on each invocation.
 */
package app.renbero.desktop

import app.renbero.desktop.lan.DesktopLanIdentity

internal fun noisePrivateKeyProvider(identity: DesktopLanIdentity): () -> ByteArray =
    identity::noisePrivateKey
