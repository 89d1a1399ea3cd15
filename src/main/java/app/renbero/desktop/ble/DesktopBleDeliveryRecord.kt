/*
 * Models one tracked BLE delivery for a peer and message, and refuses to construct any record that
 * breaks its rules. Both ids must be 8 bytes, and only PENDING records may carry packets or a
 * non-GENERIC purpose. Any packets must decode and pass hasValidSealedFrames. That check accepts
 * either a single sealed-mail packet or a complete, consistent fragment set whose reassembled size
 * falls within the sealed-size bounds.
 */
package app.renbero.desktop.ble

/**
 * Lowercase, two digits per byte, so an 8-byte id becomes 16 characters.
 */
private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

data class DesktopBleDeliveryRecord(
    val kind: DesktopBleDeliveryKind,
    val peerId: ByteArray,
    val messageId: ByteArray,
    val createdAtMs: Long,
    val packets: List<ByteArray> = emptyList(),
    val purpose: DesktopBleDeliveryPurpose = DesktopBleDeliveryPurpose.GENERIC,
) {
    /**
     * Two 16-character hex ids joined by a colon, always 33 characters.
     */
    val key: String
        get() = "${hex(peerId)}:${hex(messageId)}"
    /**
     * Prefixing the kind code keeps records of different kinds for the same peer and message under
     * distinct storage keys.
     */
    val storageKey: String
        get() = "${kind.code}:$key"

    init {
        require(peerId.size == 8 && messageId.size == 8 && createdAtMs >= 0)
        require(packets.size <= DesktopMeshFragmentCodec.MAX_TOTAL)
        require(packets.all { it.size in 1..MAX_PACKET_BYTES && DesktopMeshPacketCodec.decode(it) != null })
        // Only PENDING records may hold packets; the next check gives purpose the same
        // restriction.
        require(kind == DesktopBleDeliveryKind.PENDING || packets.isEmpty())
        require(kind == DesktopBleDeliveryKind.PENDING || purpose == DesktopBleDeliveryPurpose.GENERIC)
        // Runs without a sender check, so construction validates framing and addressing only.
        require(packets.isEmpty() || hasValidSealedFrames())
    }

    /**
     * The data-class copy() is shallow and would share the byte arrays, so each array is
     * duplicated here.
     */
    fun deepCopy(): DesktopBleDeliveryRecord =
        copy(
            peerId = peerId.copyOf(),
            messageId = messageId.copyOf(),
            packets = packets.map(ByteArray::copyOf),
        )

    // Packets must form either one sealed frame or a complete fragment set of one sealed frame, addressed to the peer.
    fun hasValidSealedFrames(expectedSenderId: ByteArray? = null): Boolean {
        // An empty list is never a valid frame set, which is why the init check skips empty
        // packets before calling this.
        if (packets.isEmpty()) return false
        if (expectedSenderId != null && expectedSenderId.size != 8) return false
        // A packet that fails to decode makes the whole check return false through the non-local
        // return from the map lambda.
        val decoded = packets.map { encoded -> DesktopMeshPacketCodec.decode(encoded) ?: return false }
        val first = decoded.first()
        // The first packet is the reference for timestamp, ttl, sender and recipient.
        if (first.timestampMs < 0 || first.signature != null) return false
        if (first.recipientId?.contentEquals(peerId) != true) return false
        if (expectedSenderId != null && !first.senderId.contentEquals(expectedSenderId)) return false
        // Single unsigned sealed-mail packet: only its payload size remains to check.
        if (decoded.size == 1 && first.type == DesktopMeshPacketCodec.TYPE_SEALED_MAIL) {
            return first.payload.size in MIN_SEALED_BYTES until 12494
        }
        // Every packet, the first included, must be an unsigned fragment matching the reference
        // fields; a lone fragment also takes this path.
        if (decoded.any { packet ->
                packet.type != DesktopMeshPacketCodec.TYPE_FRAGMENT ||
                    packet.signature != null ||
                    packet.timestampMs != first.timestampMs ||
                    packet.ttl != first.ttl ||
                    !packet.senderId.contentEquals(first.senderId) ||
                    packet.recipientId?.contentEquals(peerId) != true
            }
        ) return false
        val fragments = decoded.map { packet -> DesktopMeshFragmentCodec.decode(packet.payload) ?: return false }
        val head = fragments.first()
        // The declared total must equal the packet count, so a partial set is rejected.
        if (head.originalType != DesktopMeshPacketCodec.TYPE_SEALED_MAIL || head.total != fragments.size) return false
        if (fragments.any { fragment ->
                fragment.total != head.total ||
                    fragment.originalType != head.originalType ||
                    !fragment.id.contentEquals(head.id)
            }
        ) return false
        val indices = fragments.map { it.index }.toSet()
        // Indices must be distinct and exactly 0 to n-1; for three fragments {0,1,2} passes, while
        // {0,0,1} and {0,2,3} fail.
        if (indices.size != fragments.size || indices != (0 until fragments.size).toSet()) return false
        // The chunk sizes add up to the reassembled sealed frame, which is held to the same bounds
        // as the single-packet case.
        val sealedBytes = fragments.sumOf { it.chunk.size }
        return sealedBytes in MIN_SEALED_BYTES until 12494
    }

    companion object {
        const val MAX_PACKET_BYTES = 1024
        private const val MIN_SEALED_BYTES = 48
    }
}
