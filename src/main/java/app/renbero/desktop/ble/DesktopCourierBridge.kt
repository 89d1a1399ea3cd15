/*
 * Carries opaque courier envelopes between trusted BLE peers. Each link is announced on connect
 * and bound to a peer once that peer's signed ANNOUNCE matches its pinned identity. Only a bound
 * peer may then hand over envelopes or acks, and fragments are merged by the mesh reassembler
 * first. Held envelopes live in the courier store and are re-sent on every bound link of their
 * destination until the destination's ack removes them. Every public call runs under the object
 * lock and ends by publishing a counter snapshot.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.DesktopNoiseCrypto

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Accepts only 16 lowercase hex characters, giving 8 bytes; anything else throws
 * IllegalArgumentException.
 */
private fun String.hexBytes(): ByteArray = require(length == 16 && all { it in "0123456789abcdef" }).let {
    chunked(2).map { pair -> pair.toInt(16).toByte() }.toByteArray()
}

/**
 * Opaque BLE courier: announces this device on every new link, keeps courier envelopes that
 * trusted peers hand over for someone else in [store], forwards them, signed by this device, once
 * their destination announces itself on a link, and drops them when the destination's sealed
 * [DesktopCourierAck] comes back. The sealed bodies are never opened here.
 */
class DesktopCourierBridge(
    private val localPeerId: ByteArray,
    private val trustedIdentities: () -> List<DesktopLanTrustedIdentity>,
    private val store: DesktopCourierStore,
    private val nativeWriter: (String, ByteArray) -> Boolean,
    private val signedAnnouncement: () -> ByteArray,
    private val courierAnnouncement: (ByteArray, ByteArray) -> ByteArray,
    private val noisePrivateKeyProvider: () -> ByteArray,
    private val onSnapshot: (DesktopCourierBridgeSnapshot) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Link id to the peer id (hex) that announced itself on it.
    private val links = LinkedHashMap<String, String>()
    // Fragment assemblies are kept per sender and dropped for a link when it disconnects.
    private val fragments = DesktopMeshFragmentReassembler(clock)
    private var accepted = 0L
    private var rejected = 0L
    private var forwarded = 0L
    private var acknowledged = 0L
    private var announcements = 0L

    fun connected(linkId: String) = startAnnouncing(linkId)

    /** Sends the signed ANNOUNCE on the link, so the peer can bind it to this identity. */
    @Synchronized fun startAnnouncing(linkId: String) {
        // announcements counts only writes that the native writer reported as sent.
        if (nativeWriter(linkId, signedAnnouncement())) announcements++
        publish()
    }

    @Synchronized fun disconnected(linkId: String) {
        // Without the binding, envelopes for that peer wait in the store until it announces again
        // on some link.
        links.remove(linkId)
        fragments.clear(linkId)
        publish()
    }

    @Synchronized fun receive(linkId: String, rawPacket: ByteArray): Boolean {
        val packet = DesktopMeshPacketCodec.decode(rawPacket) ?: return reject()
        // Merged fragments are re-encoded, so an envelope kept in the store always holds one whole
        // packet.
        if (packet.type != DesktopMeshPacketCodec.TYPE_FRAGMENT) return receiveWhole(linkId, packet, rawPacket)
        return when (val merged = fragments.offer(linkId, packet)) {
            // A partial packet is not a rejection and reports success so far.
            DesktopMeshFragmentIngress.Incomplete -> true
            DesktopMeshFragmentIngress.Invalid -> reject()
            is DesktopMeshFragmentIngress.Complete ->
                receiveWhole(linkId, merged.packet, DesktopMeshPacketCodec.encode(merged.packet))
        }
    }

    private fun receiveWhole(linkId: String, packet: DesktopMeshPacket, rawPacket: ByteArray): Boolean = when (packet.type) {
        DesktopMeshPacketCodec.TYPE_ANNOUNCE -> bind(linkId, packet)
        DesktopMeshPacketCodec.TYPE_COURIER -> receiveCourier(linkId, packet, rawPacket)
        // Sealed private mail belongs to the file endpoint.
        else -> false
    }

    private fun bind(linkId: String, packet: DesktopMeshPacket): Boolean {
        val senderHex = packet.senderId.hex()
        // singleOrNull also refuses when two trusted records share the id.
        val trusted = trustedIdentities().singleOrNull { it.peerIdHex == senderHex } ?: return reject()
        val announce = DesktopBleAnnounceIdentity.decode(packet.payload) ?: return reject()
        val fingerprint = DesktopNoiseCrypto.sha256(announce.noiseStatic)
        // Signed by the pinned key, and the announced keys are the trusted ones.
        if (!DesktopMeshPacketCodec.verify(packet, trusted.signingPublicKey) ||
            !announce.signingPublic.contentEquals(trusted.signingPublicKey) ||
            !packet.senderId.contentEquals(fingerprint.copyOf(8)) ||
            fingerprint.hex() != trusted.noiseFingerprint
        ) return reject()
        // A later valid ANNOUNCE on the same link rebinds it. Every held envelope for this peer is
        // then offered on the link and stays held until acked.
        links[linkId] = senderHex
        store.entries().filter { it.destinationId.hex() == senderHex }.forEach { forward(linkId, it) }
        publish()
        return true
    }

    private fun receiveCourier(linkId: String, packet: DesktopMeshPacket, rawPacket: ByteArray): Boolean {
        // Only the peer bound to this link may hand over envelopes or acks, signed by its pinned key.
        val peerHex = links[linkId]?.takeIf { it == packet.senderId.hex() } ?: return reject()
        val trusted = trustedIdentities().singleOrNull { it.peerIdHex == peerHex } ?: return reject()
        if (!DesktopMeshPacketCodec.verify(packet, trusted.signingPublicKey)) return reject()
        val recipient = packet.recipientId ?: return reject()
        val envelope = DesktopMeshPacketCodec.decodeCourier(packet.payload) ?: return reject()
        // An envelope addressed to this device is handled as an ack for something it carried.
        if (recipient.contentEquals(localPeerId)) return receiveAck(peerHex, trusted, envelope)
        val entry = DesktopCourierEntry(envelope.messageId, recipient, clock(), rawPacket)
        // A copy already carried is not stored twice, but the hand-over still succeeds.
        if (store.put(entry)) {
            // accepted counts only new entries, and a new entry goes out at once on every link
            // whose bound peer is its destination.
            accepted++
            links.entries.filter { it.value == recipient.hex() }.forEach { forward(it.key, entry) }
        }
        publish()
        return true
    }

    private fun receiveAck(peerHex: String, trusted: DesktopLanTrustedIdentity, envelope: DesktopCourierEnvelope): Boolean {
        val key = noisePrivateKeyProvider()
        val ack = try {
            DesktopCourierAckCodec.open(envelope.sealedPayload, key, trusted, clock())
        } finally {
            // The private key copy is wiped even when opening throws.
            key.fill(0)
        } ?: return reject()
        // The ack must come from the destination itself.
        if (ack.originPeerId.hex() != peerHex || !store.remove(ack.messageId, peerHex.hexBytes())) return reject()
        acknowledged++
        publish()
        return true
    }

    // The envelope travels on as this device's own signed courier packet to its destination.
    private fun forward(linkId: String, entry: DesktopCourierEntry) {
        // Only the stored packet's payload travels on, rewrapped for the destination, and a stored
        // packet that no longer decodes is skipped.
        val payload = DesktopMeshPacketCodec.decode(entry.rawPacket)?.payload ?: return
        // The entry stays in the store after forwarding, so each rebinding of the destination
        // sends and counts it again.
        if (nativeWriter(linkId, courierAnnouncement(entry.destinationId, payload))) forwarded++
    }

    private fun reject(): Boolean {
        rejected++
        publish()
        return false
    }

    // onSnapshot is called while the bridge lock is held.
    private fun publish() = onSnapshot(snapshot())

    private fun snapshot() = DesktopCourierBridgeSnapshot(
        trustedLinks = links.size,
        stored = store.size(),
        accepted = accepted,
        rejected = rejected,
        forwarded = forwarded,
        acknowledged = acknowledged,
        announcements = announcements,
    )
}
