package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopLanIdentity

/**
 * Two lowercase digits per byte, negative bytes included. It is file-private, so the copy in the
 * same package doesn't clash.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Signed mesh packets that this device originates over BLE: the ANNOUNCE that binds a link to the
 * local identity, and courier packets addressed to one peer.
 */
object DesktopBleAnnounce {
    private const val TTL = 3
    private const val ANNOUNCE_VERSION = 2
    private val DEVICE_NAME_EXTENSION = byteArrayOf(0x44, 0x4E)

    /**
     * Layout of the payload follows [DesktopBleAnnounceIdentity]: version 2, nick, Noise static key,
     * signing key, then the device name extension when a name is given. A blank profile name
     * announces the peer id in hex.
     */
    fun create(identity: DesktopLanIdentity, profileName: String = "", deviceName: String = ""): ByteArray {
        val nick = utf8Prefix(profileName.trim().ifEmpty { identity.peerId.hex() })
        val device = utf8Prefix(deviceName.trim())
        var payload = byteArrayOf(ANNOUNCE_VERSION.toByte(), nick.size.toByte()) + nick +
            identity.noisePublicKey() + identity.signingPublicKey
        if (device.isNotEmpty()) payload += DEVICE_NAME_EXTENSION + device.size.toByte() + device
        return signed(identity, DesktopMeshPacketCodec.TYPE_ANNOUNCE, null, payload)
    }

    fun createCourier(identity: DesktopLanIdentity, destinationId: ByteArray, payload: ByteArray): ByteArray {
        require(destinationId.size == 8)
        return signed(identity, DesktopMeshPacketCodec.TYPE_COURIER, destinationId, payload)
    }

    // The signature covers the packet with TTL zeroed, as DesktopMeshPacketCodec.verify expects.
    private fun signed(identity: DesktopLanIdentity, type: Int, recipientId: ByteArray?, payload: ByteArray): ByteArray {
        val unsigned = DesktopMeshPacket(type, TTL, System.currentTimeMillis(), identity.peerId.copyOf(), recipientId?.copyOf(), payload, null)
        val signature = identity.sign(DesktopMeshPacketCodec.signingBytes(unsigned))
        return DesktopMeshPacketCodec.encode(unsigned.copy(signature = signature))
    }

    // At most 32 UTF-8 bytes, cut on a character boundary.
    private fun utf8Prefix(text: String): ByteArray {
        var end = text.length
        while (text.substring(0, end).encodeToByteArray().size > 32) end--
        return text.substring(0, end).encodeToByteArray()
    }
}
