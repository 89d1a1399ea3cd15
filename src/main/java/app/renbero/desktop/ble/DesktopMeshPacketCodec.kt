/*
 * Converts DesktopMeshPacket to and from a big-endian wire layout and checks Ed25519 signatures
 * over it. encode validates the fields, then writes a 14-byte header, the 8-byte sender, an
 * optional recipient, the payload and an optional signature. decode reverses this and returns null
 * for anything malformed. verify re-encodes the packet through signingBytes, so it relies on
 * encode accepting the packet. decodeCourier parses a courier payload into an envelope.
 */
package app.renbero.desktop.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object DesktopMeshPacketCodec {
    const val VERSION = 1
    const val TYPE_ANNOUNCE = 0x01
    const val TYPE_SEALED_MAIL = 0x13
    const val TYPE_FRAGMENT = 0x20
    const val TYPE_COURIER = 0x22

    /**
     * The header holds version, type, TTL, an 8-byte timestamp, flags and a 2-byte payload length,
     * 14 bytes in all.
     */
    private const val HEADER = 1 + 1 + 1 + 8 + 1 + 2
    private const val ID_BYTES = 8
    private const val SIGNATURE_BYTES = 64
    private val SUPPORTED_TYPES = setOf(TYPE_ANNOUNCE, TYPE_SEALED_MAIL, TYPE_FRAGMENT, TYPE_COURIER)

    fun encode(packet: DesktopMeshPacket): ByteArray {
        // Fields that do not fit the wire format throw IllegalArgumentException here, so toByte
        // and toShort below never truncate them.
        require(packet.type in SUPPORTED_TYPES && packet.ttl in 0..255)
        require(packet.senderId.size == ID_BYTES && (packet.recipientId == null || packet.recipientId.size == ID_BYTES))
        require(packet.payload.size <= 0xffff && (packet.signature == null || packet.signature.size == SIGNATURE_BYTES))
        var flags = 0
        if (packet.recipientId != null) flags = flags or 0x01
        if (packet.signature != null) flags = flags or 0x02
        // For example, a 10-byte payload with a recipient and no signature gives 14 + 8 + 8 + 10 =
        // 40 bytes.
        val size = HEADER + ID_BYTES + (packet.recipientId?.size ?: 0) +
            packet.payload.size + (packet.signature?.size ?: 0)
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
            .put(VERSION.toByte())
            .put(packet.type.toByte())
            .put(packet.ttl.toByte())
            .putLong(packet.timestampMs)
            .put(flags.toByte())
            .putShort(packet.payload.size.toShort())
            .put(packet.senderId)
        packet.recipientId?.let(buffer::put)
        buffer.put(packet.payload)
        packet.signature?.let(buffer::put)
        return buffer.array()
    }

    fun decode(raw: ByteArray): DesktopMeshPacket? {
        return try {
        // Input shorter than the header plus sender cannot hold a packet. Underflows and other
        // runtime errors further down also become null through the catch.
        if (raw.size < HEADER + ID_BYTES) return null
        val input = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
        if (input.get().toInt() and 0xff != VERSION) return null
        val type = input.get().toInt() and 0xff
        if (type !in SUPPORTED_TYPES) return null
        val ttl = input.get().toInt() and 0xff
        val timestamp = input.long
        val flags = input.get().toInt() and 0xff
        // Only the recipient (0x01) and signature (0x02) flags are defined.
        if (flags and 0xfc != 0) return null
        val payloadLength = input.short.toInt() and 0xffff
        val hasRecipient = flags and 0x01 != 0
        val hasSignature = flags and 0x02 != 0
        val expected = HEADER + ID_BYTES +
            (if (hasRecipient) ID_BYTES else 0) + payloadLength +
            (if (hasSignature) SIGNATURE_BYTES else 0)
        // The size must equal exactly what the flags and payload length imply, so a packet with
        // trailing or missing bytes is rejected before any field is read.
        if (raw.size != expected) return null
        val sender = ByteArray(ID_BYTES).also(input::get)
        val recipient = if (hasRecipient) ByteArray(ID_BYTES).also(input::get) else null
        val payload = ByteArray(payloadLength).also(input::get)
        val signature = if (hasSignature) ByteArray(SIGNATURE_BYTES).also(input::get) else null
        DesktopMeshPacket(type, ttl, timestamp, sender, recipient, payload, signature)
    } catch (_: RuntimeException) {
        null
    }
    }

    // The signature covers the packet with TTL zeroed and without the signature itself.
    fun signingBytes(packet: DesktopMeshPacket): ByteArray = encode(packet.copy(ttl = 0, signature = null))

    /**
     * Returns false when the packet has no signature, when the key is not 32 bytes, when encoding
     * throws, or when Ed25519 verification fails.
     */
    fun verify(packet: DesktopMeshPacket, publicKey: ByteArray): Boolean =
        packet.signature?.let { signature ->
            if (publicKey.size != 32) return false
            runCatching {
                val signer = Ed25519Signer().apply {
                    init(false, Ed25519PublicKeyParameters(publicKey, 0))
                }
                val bytes = signingBytes(packet)
                signer.update(bytes, 0, bytes.size)
                signer.verifySignature(signature)
            }.getOrDefault(false)
        } == true

    /**
     * The courier payload starts with byte 0, which must be 1. Bytes 1 to 8 hold the message id,
     * byte 9 the copy count, and byte 10 must be zero. The rest is the sealed body of 1 to 8192
     * bytes.
     */
    fun decodeCourier(payload: ByteArray): DesktopCourierEnvelope? {
        if (payload.size < 12 || payload[0].toInt() and 0xff != 1 || payload[10].toInt() != 0) return null
        val messageId = payload.copyOfRange(1, 9)
        val copies = payload[9].toInt() and 0xff
        val sealed = payload.copyOfRange(11, payload.size)
        return if (sealed.isEmpty() || sealed.size > 8192) null
        else DesktopCourierEnvelope(messageId, copies, sealed)
    }
}
