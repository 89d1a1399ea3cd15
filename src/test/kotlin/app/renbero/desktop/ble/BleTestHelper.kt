/*
 * Fixtures for the desktop BLE tests: a shell wrapper that starts the helper in stubs/ble-helper
 * on a fresh loopback port, keys derived from store names, and a reply builder that decodes a
 * courier packet and answers with a delivery ack sealed to the carrier.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.lan.DesktopLanIdentity
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

/** The stand-in helper (stubs/ble-helper), through a wrapper in [dir] that gives this run its own free port. */
internal fun standInBleHelper(dir: Path): Path {
    val stub = Path.of("stubs/ble-helper/ble/renbero-ble-corebluetooth").toAbsolutePath()
    // Port 0 lets the OS pick a free loopback port. The socket closes at once, so the helper can
    // bind the port itself.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    return dir.resolve("ble-helper").also {
        // The script puts the port in the helper's environment and execs it, passing every
        // argument through.
        Files.writeString(it, "#!/bin/sh\nRENBERO_BLE_STUB_PORT=$port exec '$stub' \"\$@\"\n")
        it.toFile().setExecutable(true)
    }
}

/** Keys for the stores of the BLE tests, made from their names. */
internal val bleTestSecrets = object : DesktopSecretStore {
    // Keys depend only on the name, so a store reopened in the same run finds its earlier key.
    override fun loadOrCreate(name: String, size: Int) = ByteArray(size) { (name.hashCode() + it).toByte() }
}

internal fun courierPayload(messageId: ByteArray, sealed: ByteArray) = byteArrayOf(1) + messageId + byteArrayOf(1, 0) + sealed

/**
 * What [self], playing the destination phone, sends back for a courier packet [raw] addressed to it:
 * the delivery ack, sealed to [carrier]; null for any other packet.
 */
internal fun courierAck(raw: ByteArray, self: DesktopLanIdentity, carrier: DesktopLanIdentity): ByteArray? {
    // A packet that fails to decode throws here instead of returning null.
    val packet = DesktopMeshPacketCodec.decode(raw)!!
    if (packet.type != DesktopMeshPacketCodec.TYPE_COURIER || !packet.recipientId.contentEquals(self.peerId)) return null
    val envelope = DesktopMeshPacketCodec.decodeCourier(packet.payload)!!
    val ack = DesktopPrivateEnvelopeCodec.create(self, System.currentTimeMillis(), DesktopPrivateMessageType.DELIVERY_ACK, envelope.messageId)
    val sealed = DesktopSealedBox.seal(carrier.noisePublicKey(), ack)
    return DesktopBleAnnounce.createCourier(self, carrier.peerId, courierPayload(envelope.messageId, sealed))
}
