/*
 * Splits a packet into frames that fit one BLE write, each with a 10-byte big-endian header, and
 * parses such frames back. A packet that already fits a single write is returned as a bare copy
 * with no header. Decoding rejects data without the magic byte and version.
 */
package app.renbero.desktop.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

internal object DesktopBleFrameCodec {
    const val MAGIC = 0x7E
    const val VERSION = 1
    const val HEADER_SIZE = 10
    const val MAX_FRAMES = 128
    const val MIN_ATT_MTU = 23
    const val ATT_OVERHEAD = 3

    fun split(packet: ByteArray, mtu: Int, frameId: Int = random.nextInt()): List<ByteArray> {
        // Usable bytes per write are the MTU minus ATT overhead: MTU 185 gives 182, and any MTU
        // below 23 is raised to 23, giving 20.
        val rawLimit = (mtu.coerceAtLeast(MIN_ATT_MTU) - ATT_OVERHEAD).coerceAtLeast(1)
        if (packet.size <= rawLimit) return listOf(packet.copyOf())
        val chunkSize = rawLimit - HEADER_SIZE
        require(chunkSize > 0) { "BLE MTU leaves no frame payload" }
        // Ceiling division, so with MTU 185 (chunkSize 172) a 500-byte packet needs 3 frames.
        val total = (packet.size + chunkSize - 1) / chunkSize
        require(total in 1..MAX_FRAMES) { "packet needs too many BLE frames" }
        // Header: magic, version, frame id, chunk index, chunk count; then the chunk bytes.
        return (0 until total).map { index ->
            val start = index * chunkSize
            val end = minOf(start + chunkSize, packet.size)
            ByteBuffer.allocate(HEADER_SIZE + end - start).order(ByteOrder.BIG_ENDIAN)
                .put(MAGIC.toByte()).put(VERSION.toByte()).putInt(frameId)
                .putShort(index.toShort()).putShort(total.toShort())
                .put(packet, start, end - start).array()
        }
    }

    fun decode(raw: ByteArray): DesktopBleFrame? {
        // Data no longer than the header, or not starting with the magic byte, returns null, so a
        // frame with an empty payload is never accepted.
        if (raw.size <= HEADER_SIZE || raw[0].toInt() and 0xFF != MAGIC) return null
        return try {
            val input = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            if (input.get().toInt() and 0xFF != MAGIC || input.get().toInt() and 0xFF != VERSION) return null
            val frameId = input.getInt()
            // Index and count are read as unsigned 16-bit values before the range check.
            val index = input.getShort().toInt() and 0xFFFF
            val total = input.getShort().toInt() and 0xFFFF
            if (total !in 1..MAX_FRAMES || index !in 0 until total || !input.hasRemaining()) return null
            val chunk = ByteArray(input.remaining()).also { input.get(it) }
            DesktopBleFrame(frameId, index, total, chunk)
        } catch (e: RuntimeException) {
            null
        }
    }

    private val random = SecureRandom()
}
