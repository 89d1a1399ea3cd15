package app.renbero.desktop.lan

/** Peer ID and public keys of a LAN circle peer. */
data class DesktopLanCirclePeer(
    val peerIdHex: String,
    val signingPublicKey: ByteArray,
    val noisePublicKey: ByteArray,
)
