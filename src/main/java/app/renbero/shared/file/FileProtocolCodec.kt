/*
 * Turns each FILE_* message into bytes and back using one layout: the header is written first,
 * then a when over the sealed message type writes that kind's fields, and decode mirrors this
 * field for field. Decode reads through a ByteBuffer; underflow on short input, like every failed
 * check, becomes null through runCatching. After a successful parse, decode runs encode on the
 * result and discards the bytes, so limits enforced only at encode time also guard input.
 * encodeOfferForSigning shares writeOffer with encode, which keeps the signed bytes and the sent
 * fields in the same order.
 */
package app.renbero.shared.file

import app.renbero.shared.media.MediaAttachmentDescriptor
import app.renbero.shared.media.MediaKind
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Binary form of the FILE_* messages: version, type, file id, then the message's fields in big
 * endian. Encoding refuses a message that breaks the protocol limits; [decode] returns null for
 * any malformed, truncated or over-long input, so what it returns always encodes again.
 */
object FileProtocolCodec {
    /**
     * The type numbers are written as the second byte and read back by decode's when, so both
     * sides must use the same values.
     */
    private const val VERSION = 1
    private const val OFFER = 1
    private const val ACCEPT = 2
    private const val MEDIA = 3
    private const val KEY = 4
    private const val WANT = 5
    private const val CHUNK = 6
    private const val ACK = 7
    private const val CANCEL = 8
    private const val PEER_ID_BYTES = 8
    private const val MAX_RANGES = 1024
    /**
     * The signature length travels as an unsigned 16-bit value, but encode allows at most 255
     * bytes.
     */
    private const val MAX_SIGNATURE_BYTES = 255
    /**
     * Prefixing this domain keeps a signed offer's bytes distinct from other signed byte strings
     * that lack it.
     */
    private val SIGNING_DOMAIN = "ChatOffline FILE_OFFER signature v1".encodeToByteArray()

    fun encode(message: FileTransferMessage): ByteArray = write { out ->
        out.writeByte(VERSION)
        out.writeByte(typeOf(message))
        out.write(message.fileId.copyBytes())
        // The kind's own fields follow the fixed header. FileCancel adds nothing, so its encoding
        // is just 18 bytes: version, type and the 16-byte id.
        when (message) {
            is FileOffer -> writeOffer(out, message, withSignature = true)
            is FileAccept -> {
                require(message.storageBudgetBytes >= 0)
                out.writeLong(message.storageBudgetBytes)
                writeRanges(out, message.missingRanges)
            }
            is FileMedia -> {
                require(message.descriptor.fileId == message.fileId) { "media descriptor names another file" }
                out.writeByte(message.descriptor.kind.code)
                // The MIME type is checked through also as it is passed to writeText, so an
                // invalid type aborts the encoding.
                writeText(out, message.descriptor.detectedMime.also(FileProtocolValidation::requireSafeMime))
            }
            is FileKey -> {
                require(message.contentKey.size == 32) { "content key must be 32 bytes" }
                out.write(message.contentKey)
            }
            is FileWant -> writeRanges(out, message.missingRanges)
            is FileChunk -> {
                // A sealed chunk is 17..49,168 bytes: more than 16, and at most the chunk limit
                // plus 16. The explicit length lets decode read it back exactly.
                require(message.chunkIndex >= 0 && message.sealedBytes.size in 17..FileProtocolValidation.MAX_CHUNK_BYTES + 16)
                out.writeInt(message.chunkIndex)
                out.writeInt(message.sealedBytes.size)
                out.write(message.sealedBytes)
            }
            is FileAck -> {
                require(message.storedAndVerifiedBytes >= 0)
                out.writeByte(message.status.code)
                out.writeLong(message.storedAndVerifiedBytes)
            }
            is FileCancel -> Unit
        }
    }

    /** The bytes an offer's origin signs: a domain string and every field but the signature. */
    fun encodeOfferForSigning(offer: FileOffer): ByteArray = write { out ->
        out.write(SIGNING_DOMAIN)
        // The file id is written after the domain because writeOffer leaves the id out; the
        // signature field is omitted because a signature cannot cover itself.
        out.write(offer.fileId.copyBytes())
        writeOffer(out, offer, withSignature = false)
    }

    fun decode(bytes: ByteArray): FileTransferMessage? = runCatching {
        val input = ByteBuffer.wrap(bytes)
        // A missing byte anywhere throws BufferUnderflowException, which runCatching also turns
        // into null.
        require(input.get().toInt() == VERSION)
        val type = input.get().toInt()
        val fileId = FileId(ByteArray(FileId.BYTES).also(input::get))
        val message = when (type) {
            // The fields are read in writeOffer's order. The signature length is read as unsigned
            // 16-bit here, and the re-encode below caps it at 255.
            OFFER -> FileOffer(
                fileId = fileId,
                originDeviceId = ByteArray(PEER_ID_BYTES).also(input::get),
                displayName = readText(input),
                detectedMime = readText(input),
                byteCount = input.long,
                chunkSize = input.int,
                chunkCount = input.int,
                issuedAtMs = input.long,
                expiresAtMs = input.long,
                contentSha256 = ByteArray(32).also(input::get),
                originSignature = readBytes(input, input.short.toInt() and 0xffff),
            )
            // The budget's sign is not checked here; the re-encode below refuses a negative
            // budget.
            ACCEPT -> FileAccept(fileId, input.long, readRanges(input))
            // The descriptor is built with the header's file id, so the re-encode's matching-id
            // check always holds for decoded input. An unknown kind code makes requireNotNull
            // throw.
            MEDIA -> FileMedia(
                fileId,
                MediaAttachmentDescriptor(fileId, requireNotNull(MediaKind.fromCode(input.get().toInt())), readText(input)),
            )
            KEY -> FileKey(fileId, ByteArray(32).also(input::get))
            WANT -> FileWant(fileId, readRanges(input))
            // The index is read before the length, in write order. readBytes refuses a negative or
            // too-large length before it allocates anything.
            CHUNK -> FileChunk(fileId, input.int, readBytes(input, input.int))
            // first throws for a status code that no entry carries, which ends decoding with null.
            ACK -> input.get().toInt().let { code ->
                FileAck(fileId, FileAckStatus.entries.first { it.code == code }, input.long)
            }
            CANCEL -> FileCancel(fileId)
            else -> error("unknown FILE message type")
        }
        // Extra bytes are refused, so each message has exactly one encoding.
        require(!input.hasRemaining()) { "trailing bytes after FILE message" }
        // Encoding again applies every limit the sender had to meet.
        encode(message)
        message
    }.getOrNull()

    private fun typeOf(message: FileTransferMessage): Int = when (message) {
        is FileOffer -> OFFER
        is FileAccept -> ACCEPT
        is FileMedia -> MEDIA
        is FileKey -> KEY
        is FileWant -> WANT
        is FileChunk -> CHUNK
        is FileAck -> ACK
        is FileCancel -> CANCEL
    }

    /**
     * Every offer field is checked before any of them is written. The chunkCount call also bounds
     * byteCount to 0..2 GiB and chunkSize to 1024..49,152.
     */
    private fun writeOffer(out: DataOutputStream, offer: FileOffer, withSignature: Boolean) {
        require(offer.originDeviceId.size == PEER_ID_BYTES) { "origin device id must be 8 bytes" }
        FileProtocolValidation.requireSafeDisplayName(offer.displayName)
        FileProtocolValidation.requireSafeMime(offer.detectedMime)
        require(offer.chunkCount == FileProtocolValidation.chunkCount(offer.byteCount, offer.chunkSize))
        require(offer.expiresAtMs > offer.issuedAtMs) { "file offer expires before it was issued" }
        require(offer.contentSha256.size == 32)
        out.write(offer.originDeviceId)
        writeText(out, offer.displayName)
        writeText(out, offer.detectedMime)
        out.writeLong(offer.byteCount)
        out.writeInt(offer.chunkSize)
        out.writeInt(offer.chunkCount)
        out.writeLong(offer.issuedAtMs)
        out.writeLong(offer.expiresAtMs)
        out.write(offer.contentSha256)
        if (withSignature) {
            require(offer.originSignature.size <= MAX_SIGNATURE_BYTES)
            // writeShort keeps the low 16 bits, which hold the whole length because it is at most
            // 255.
            out.writeShort(offer.originSignature.size)
            out.write(offer.originSignature)
        }
    }

    private fun writeRanges(out: DataOutputStream, ranges: List<ChunkRange>) {
        // MAX_RANGES keeps the count well inside the 16-bit field and bounds how many ranges one
        // message can list.
        require(ranges.size <= MAX_RANGES)
        out.writeShort(ranges.size)
        for (range in ranges) {
            // The sum is taken as a Long so it cannot overflow, and it keeps the last index, start
            // + count - 1, within Int. For example, start Int.MAX_VALUE with count 1 gives 2^31
            // and is refused.
            require(range.startIndex >= 0 && range.count >= 1 && range.startIndex.toLong() + range.count <= Int.MAX_VALUE)
            out.writeInt(range.startIndex)
            out.writeInt(range.count)
        }
    }

    /**
     * The count is read unsigned, up to 65,535. The ranges are not checked here; decode's
     * re-encode checks them.
     */
    private fun readRanges(input: ByteBuffer): List<ChunkRange> =
        List(input.short.toInt() and 0xffff) { ChunkRange(input.int, input.int) }

    private fun writeText(out: DataOutputStream, text: String) {
        val bytes = text.encodeToByteArray()
        // Text over 65,535 UTF-8 bytes would not fit the unsigned 16-bit length prefix.
        require(bytes.size <= 0xffff)
        out.writeShort(bytes.size)
        out.write(bytes)
    }

    /**
     * Strict decoding throws on invalid UTF-8 instead of substituting characters, so decode
     * returns null.
     */
    private fun readText(input: ByteBuffer): String =
        readBytes(input, input.short.toInt() and 0xffff).decodeToString(throwOnInvalidSequence = true)

    /** A declared length is checked against what is left before anything is allocated. */
    private fun readBytes(input: ByteBuffer, size: Int): ByteArray {
        // For example, a declared length of -1, or of 100 with only 40 bytes left, throws here.
        require(size in 0..input.remaining())
        return ByteArray(size).also(input::get)
    }

    /**
     * use closes the DataOutputStream, flushing it, before the buffer's bytes are taken.
     */
    private fun write(block: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use(block) }.toByteArray()
}
