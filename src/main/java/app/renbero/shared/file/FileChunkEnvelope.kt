/*
 * Builds the two extra inputs that sealing one file chunk needs: a 12-byte nonce, and associated
 * data that ties the chunk to its file, index, plaintext length and whole-file hash. Both
 * functions throw on a negative index.
 */
package app.renbero.shared.file

import java.nio.ByteBuffer

/**
 * Nonce and associated data for sealing one chunk. Every file has its own content key, so the
 * chunk index alone keeps nonces unique under that key.
 */
object FileChunkEnvelope {
    private val DOMAIN = "ChatOffline FILE chunk v1".encodeToByteArray()

    /** 12 bytes: the first 8 bytes of the file id, then the chunk index. */
    fun nonce(fileId: FileId, chunkIndex: Int): ByteArray {
        require(chunkIndex >= 0)
        // Index 5 gives the id's first 8 bytes followed by 00 00 00 05, big endian.
        return ByteBuffer.allocate(12).put(fileId.copyBytes(), 0, 8).putInt(chunkIndex).array()
    }

    /** Binds the file, the chunk's place and plaintext length, and the whole-file hash. */
    fun associatedData(fileId: FileId, chunkIndex: Int, plaintextBytes: Int, contentSha256: ByteArray): ByteArray {
        require(chunkIndex >= 0 && plaintextBytes >= 0 && contentSha256.size == 32)
        // The buffer size is the domain bytes, 16 id bytes, 8 bytes for the index and length ints,
        // and 32 hash bytes, which is exactly what the puts fill.
        return ByteBuffer.allocate(DOMAIN.size + FileId.BYTES + 8 + 32)
            .put(DOMAIN).put(fileId.copyBytes()).putInt(chunkIndex).putInt(plaintextBytes).put(contentSha256)
            .array()
    }
}
