/*
 * Encodes and decodes length-prefixed LAN frames on data streams. `write` sends a 4-byte body
 * length, the fixed header and then the payload. `read` checks the header fields in the same order
 * and rebuilds a `DesktopLanFrame`, throwing `IllegalArgumentException` on any mismatch.
 */
package app.renbero.desktop.lan

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object DesktopLanFrameCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'L'.code.toByte(), 'N'.code.toByte())
    private const val VERSION = 1
    // magic + version + type + source peer id + payload length
    private const val HEADER_BYTES = 4 + 1 + 1 + 8 + 4
    /**
     * Upper bound for the length prefix, so `read` never allocates a body larger than a full
     * header plus the largest allowed payload.
     */
    private const val MAX_FRAME_BYTES = HEADER_BYTES + DesktopLanFrame.MAX_PAYLOAD_BYTES

    fun write(output: DataOutputStream, frame: DesktopLanFrame) {
        val bodySize = HEADER_BYTES + frame.payload.size
        // The lock on the stream keeps frames from different threads from interleaving, and the
        // flush happens before the lock is released.
        synchronized(output) {
            output.writeInt(bodySize)
            output.write(MAGIC)
            output.writeByte(VERSION)
            output.writeByte(frame.type.code)
            output.write(frame.sourcePeerId)
            output.writeInt(frame.payload.size)
            output.write(frame.payload)
            output.flush()
        }
    }

    fun read(input: DataInputStream): DesktopLanFrame {
        val bodySize = input.readInt()
        // The size is checked before `readNBytes` allocates, so a huge or negative prefix fails at
        // once.
        require(bodySize in HEADER_BYTES..MAX_FRAME_BYTES) { "invalid LAN frame size" }
        // At end of stream `readNBytes` returns fewer bytes, which the next check catches.
        val body = input.readNBytes(bodySize)
        require(body.size == bodySize) { "truncated LAN frame" }
        val reader = DataInputStream(ByteArrayInputStream(body))
        val magic = reader.readNBytes(MAGIC.size)
        require(magic.contentEquals(MAGIC)) { "invalid LAN frame magic" }
        require(reader.readUnsignedByte() == VERSION) { "unsupported LAN frame version" }
        // A code with no matching entry, such as 0, yields null and fails like the other checks.
        val type = DesktopLanFrameType.from(reader.readUnsignedByte())
            ?: throw IllegalArgumentException("unknown LAN frame type")
        val sourcePeerId = reader.readNBytes(8)
        val payloadSize = reader.readInt()
        // The declared payload must fill the rest of the body exactly: a 118-byte body leaves 100
        // bytes after the 18-byte header, so only 100 passes.
        require(payloadSize in 0..DesktopLanFrame.MAX_PAYLOAD_BYTES && payloadSize == reader.available()) { "invalid LAN payload size" }
        val payload = reader.readNBytes(payloadSize)
        return DesktopLanFrame(
            type = type,
            sourcePeerId = sourcePeerId,
            payload = payload,
        )
    }
}
