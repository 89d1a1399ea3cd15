/*
 * Splits oversized mesh packets into fragment packets and converts fragment headers to and from
 * bytes. split cuts the payload into chunks and wraps each one through encode in a retyped packet
 * copy. decode reverses encode and returns null instead of throwing on malformed input.
 */
package app.renbero.desktop.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.math.min

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

object DesktopMeshFragmentCodec {
    /**
     * Largest chunk per fragment; together with MAX_TOTAL this caps a splittable payload at 32 ×
     * 469 = 15008 bytes.
     */
    const val MAX_CHUNK_BYTES = 469

    const val MAX_TOTAL = 32

    // Packets of type 32 carry fragments and are never split again.
    fun split(packet: DesktopMeshPacket, fragmentId: ByteArray = ByteArray(8).also(random::nextBytes)): List<DesktopMeshPacket> {
        // A payload of at most 469 bytes, or a packet already typed as a fragment, comes back
        // unchanged as a one-item list.
        if (packet.payload.size <= MAX_CHUNK_BYTES || packet.type == DesktopMeshPacketCodec.TYPE_FRAGMENT) return listOf(packet)
        require(fragmentId.size == 8)
        // Ceiling division: a 1000-byte payload gives (1000 + 468) / 469 = 3 fragments of 469, 469
        // and 62 bytes.
        val total = (packet.payload.size + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES
        require(total in 1..MAX_TOTAL) { "payload needs too many protocol fragments" }
        return (0 until total).map { index ->
            val start = index * MAX_CHUNK_BYTES
            val end = min(start + MAX_CHUNK_BYTES, packet.payload.size)
            // The original type moves into the fragment header so it can be restored, and each
            // fragment gets its own copy of the id.
            packet.copy(type = DesktopMeshPacketCodec.TYPE_FRAGMENT, payload = encode(DesktopMeshFragment(fragmentId.copyOf(), index, total, packet.type, packet.payload.copyOfRange(start, end))))
        }
    }

    // Header: 8-byte id, u16 index, u16 total, u8 original type, u8 reserved (0), then the chunk.
    fun encode(value: DesktopMeshFragment): ByteArray {
        require(value.id.size == 8 && value.total in 1..MAX_TOTAL && value.index in 0 until value.total)
        require(value.originalType != DesktopMeshPacketCodec.TYPE_FRAGMENT && value.chunk.size <= MAX_CHUNK_BYTES)
        return ByteBuffer.allocate(HEADER_BYTES + value.chunk.size).order(ByteOrder.BIG_ENDIAN).put(value.id).putShort(value.index.toShort()).putShort(value.total.toShort()).put(value.originalType.toByte()).put(0).put(value.chunk).array()
    }

    fun decode(raw: ByteArray): DesktopMeshFragment? {
        if (raw.size < HEADER_BYTES) return null
        return try {
            val input = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            val id = ByteArray(8).also(input::get)
            val index = input.short.toInt() and 0xFFFF
            val total = input.short.toInt() and 0xFFFF
            val originalType = input.get().toInt() and 0xFF
            val reserved = input.get().toInt() and 0xFF
            // Applies the same limits as encode, so a nonzero reserved byte or an out-of-range
            // index or total yields null.
            if (reserved != 0 || total !in 1..MAX_TOTAL || index !in 0 until total || originalType == DesktopMeshPacketCodec.TYPE_FRAGMENT) return null
            // Only the announce, sealed-mail and courier types are accepted as original types.
            if (originalType !in setOf(DesktopMeshPacketCodec.TYPE_ANNOUNCE, DesktopMeshPacketCodec.TYPE_SEALED_MAIL, DesktopMeshPacketCodec.TYPE_COURIER)) return null
            val chunk = ByteArray(input.remaining()).also(input::get)
            if (chunk.size > MAX_CHUNK_BYTES) return null
            DesktopMeshFragment(id, index, total, originalType, chunk)
        } catch (e: Throwable) { null }
    }

    /**
     * HEADER_BYTES is the 8-byte id plus 2 for index, 2 for total, 1 for type and 1 reserved,
     * which makes 14.
     */
    private val random = SecureRandom(); const val HEADER_BYTES = 14
}
