/*
 * Read-only snapshot of a LAN peer: identity hex, name, address and connection flag, plus pairing,
 * fingerprint, mute, block and naming details that default to absent or false.
 */
package app.renbero.desktop.lan

data class DesktopLanPeerView(
    val peerIdHex: String,
    val displayName: String,
    val address: String,
    val connected: Boolean,
    val authenticated: Boolean = false,
    val pairingSas: String? = null,
    val noiseFingerprint: String? = null,
    val signingFingerprint: String? = null,
    val muted: Boolean = false,
    val blocked: Boolean = false,
    val profileName: String? = null,
    val deviceName: String? = null,
)
