/*
 * Decodes an incoming mesh packet and passes its raw bytes to the carrier handler, the
 * private-file handler or both, depending on its type. A fragment is classified by the original
 * type it carries. Courier packets go only to the carrier, announce and sealed mail go to both,
 * and every other type is refused.
 */
package app.renbero.desktop.ble

class DesktopBlePacketRouter(
    private val carrier: (String, ByteArray) -> Boolean,
    private val privateFile: (String, ByteArray) -> Boolean,
) {
    fun receive(linkId: String, rawPacket: ByteArray): Boolean {
        // Bytes that the packet codec cannot decode, or a fragment whose payload cannot be
        // decoded, give false.
        val packet = DesktopMeshPacketCodec.decode(rawPacket) ?: return false
        // Fragments are routed by the type of the packet they carry.
        val originalType = if (packet.type == DesktopMeshPacketCodec.TYPE_FRAGMENT) {
            (DesktopMeshFragmentCodec.decode(packet.payload) ?: return false).originalType
        } else packet.type
        return when (originalType) {
            DesktopMeshPacketCodec.TYPE_COURIER -> carrier(linkId, rawPacket)
            DesktopMeshPacketCodec.TYPE_ANNOUNCE -> receiveBoth(linkId, rawPacket)
            DesktopMeshPacketCodec.TYPE_SEALED_MAIL -> receiveBoth(linkId, rawPacket)
            else -> false
        }
    }

    private fun receiveBoth(linkId: String, packet: ByteArray): Boolean {
        // Both handlers are called even when the first accepts, and the packet counts as accepted
        // if either one does.
        val carrierAccepted = carrier(linkId, packet)
        val privateAccepted = privateFile(linkId, packet)
        return carrierAccepted || privateAccepted
    }
}
