package app.renbero.desktop.lan

/** Identity of a trusted peer. */
data class DesktopLanTrustedIdentity(
    val peerIdHex: String,
    val noiseFingerprint: String,
    val signingPublicKey: ByteArray,
)
