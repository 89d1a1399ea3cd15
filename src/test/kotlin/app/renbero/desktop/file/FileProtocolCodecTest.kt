/*
 * Checks FileProtocolCodec's binary format in both directions. Every message type must round-trip
 * to an equal value, and decode must return null rather than throw on truncated, extended or
 * patched bytes. The byte offsets patched below come from the field layout of an encoded offer, so
 * they must move if fields are added or widened. Encode throws IllegalArgumentException on the
 * same values decode refuses, so neither side can build a frame the other would reject.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.ChunkRange
import app.renbero.shared.file.FileAccept
import app.renbero.shared.file.FileAck
import app.renbero.shared.file.FileAckStatus
import app.renbero.shared.file.FileCancel
import app.renbero.shared.file.FileChunk
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileKey
import app.renbero.shared.file.FileMedia
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileWant
import app.renbero.shared.media.MediaAttachmentDescriptor
import app.renbero.shared.media.MediaKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class FileProtocolCodecTest {
    /**
     * A 16-byte file id with bytes 0 to 15, reused by every message below.
     */
    private val id = FileId(ByteArray(16) { it.toByte() })
    /**
     * 20 000 bytes at 8192 per chunk need ceil(20000 / 8192) = 3 chunks, the count the codec
     * accepts; 4 is refused further down.
     */
    private val offer = FileOffer(
        fileId = id,
        originDeviceId = ByteArray(8) { 9 },
        displayName = "a.bin",
        detectedMime = "audio/wav",
        byteCount = 20_000,
        chunkSize = 8192,
        chunkCount = 3,
        issuedAtMs = 1_000,
        expiresAtMs = 2_000,
        contentSha256 = ByteArray(32) { 3 },
        originSignature = ByteArray(64) { 4 },
    )

    @Test
    fun `every message decodes to an equal message`() {
        val messages = listOf(
            offer,
            FileAccept(id, 1L shl 32, listOf(ChunkRange(0, 2), ChunkRange(5, 1))),
            FileMedia(id, MediaAttachmentDescriptor(id, MediaKind.VIDEO, "video/mp4")),
            FileKey(id, ByteArray(32) { 7 }),
            FileWant(id, listOf(ChunkRange(2, 1))),
            FileChunk(id, 2, ByteArray(3632) { 5 }),
            FileAck(id, FileAckStatus.VERIFIED_COMPLETE, 20_000),
            FileCancel(id),
        )
        for (message in messages) assertEquals(message, FileProtocolCodec.decode(FileProtocolCodec.encode(message)))
        // The signed form leaves the signature out, so signing does not change what was signed.
        assertEquals(
            FileProtocolCodec.encodeOfferForSigning(offer).toList(),
            FileProtocolCodec.encodeOfferForSigning(offer.copy(originSignature = ByteArray(0))).toList(),
        )
    }

    @Test
    fun `malformed input is refused`() {
        val encoded = FileProtocolCodec.encode(offer)
        // Every truncation, and a trailing byte.
        for (size in encoded.indices) assertNull(FileProtocolCodec.decode(encoded.copyOf(size)), "prefix $size")
        assertNull(FileProtocolCodec.decode(encoded + 0))
        fun patched(at: Int, value: Int) = FileProtocolCodec.decode(encoded.copyOf().also { it[at] = value.toByte() })
        assertNull(patched(0, 2), "unknown version")
        assertNull(patched(1, 99), "unknown type")
        // Offset of the name's first byte: version and type (2), file id (16), origin device id
        // (8), then a 2-byte name length.
        val nameAt = 2 + 16 + 8 + 2
        assertNull(patched(nameAt, '/'.code), "path separator in the name")
        // From the name start: "a.bin" (5), mime length (2), "audio/wav" (9), byte count (8),
        // chunk size (4), then 3 more bytes to reach the last byte of a 4-byte chunk count.
        val chunkCountAt = nameAt + 5 + 2 + 9 + 8 + 4 + 3
        assertNull(patched(chunkCountAt, 4), "chunk count that does not match the size")
        // A declared chunk length far beyond the input.
        val chunk = FileProtocolCodec.encode(FileChunk(id, 0, ByteArray(17)))
        // Offset 2 + 16 + 4 lies past version, type, id and index, inside the chunk's length
        // field. 0x7f there declares a length far beyond the 17 bytes present.
        assertNull(FileProtocolCodec.decode(chunk.copyOf().also { it[2 + 16 + 4] = 0x7f }))
        // Byte 18 follows version, type and the 16-byte id, so it is the ack's first field;
        // setting it to 0 must make decode refuse the frame.
        assertNull(FileProtocolCodec.decode(FileProtocolCodec.encode(FileAck(id, FileAckStatus.REJECTED, 0)).also { it[18] = 0 }))
        // Encoding refuses what decoding would refuse.
        assertFailsWith<IllegalArgumentException> { FileProtocolCodec.encode(offer.copy(chunkCount = 4)) }
        // A file key must be 32 bytes; 16 is refused.
        assertFailsWith<IllegalArgumentException> { FileProtocolCodec.encode(FileKey(id, ByteArray(16))) }
        // The descriptor's file id must equal the message's file id.
        assertFailsWith<IllegalArgumentException> {
            FileProtocolCodec.encode(FileMedia(id, MediaAttachmentDescriptor(FileId(ByteArray(16)), MediaKind.AUDIO, "audio/wav")))
        }
    }
}
