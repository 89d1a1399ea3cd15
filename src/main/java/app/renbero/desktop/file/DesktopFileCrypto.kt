/*
 * Encrypts and decrypts single file chunks with ChaCha20-Poly1305. Each sealed chunk is bound to
 * its file, chunk index, plaintext length and whole-content SHA-256 through the nonce and
 * associated data that FileChunkEnvelope builds. seal and open check the same inputs and then
 * share process, which runs the cipher in either direction. A failed tag check surfaces as
 * SecurityException.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileChunkEnvelope
import app.renbero.shared.file.FileId
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

internal object DesktopFileCrypto {
    fun seal(
        contentKey: ByteArray,
        fileId: FileId,
        chunkIndex: Int,
        contentSha256: ByteArray,
        plaintext: ByteArray
    ): ByteArray {
        requireInputs(contentKey, chunkIndex, contentSha256)
        // Plaintext must be 1 to 49152 bytes, so an empty chunk cannot be sealed.
        require(plaintext.size in 1..49152)
        return process(
            encrypt = true,
            contentKey = contentKey,
            nonce = FileChunkEnvelope.nonce(fileId, chunkIndex),
            aad = FileChunkEnvelope.associatedData(fileId, chunkIndex, plaintext.size, contentSha256),
            input = plaintext
        )
    }

    fun open(
        contentKey: ByteArray,
        fileId: FileId,
        chunkIndex: Int,
        contentSha256: ByteArray,
        sealedBytes: ByteArray
    ): ByteArray {
        requireInputs(contentKey, chunkIndex, contentSha256)
        // This is the seal range plus the 16-byte tag: 17 bytes is a one-byte chunk and 49168
        // bytes is a full one.
        require(sealedBytes.size in 17..49168)
        // Sealed chunks carry a 16-byte Poly1305 tag after the ciphertext.
        val plaintextBytes = sealedBytes.size - 16
        // The associated data must use the plaintext length, as seal did, or the tag check fails;
        // for example, 1040 sealed bytes give a length of 1024.
        return process(
            encrypt = false,
            contentKey = contentKey,
            nonce = FileChunkEnvelope.nonce(fileId, chunkIndex),
            aad = FileChunkEnvelope.associatedData(fileId, chunkIndex, plaintextBytes, contentSha256),
            input = sealedBytes
        )
    }

    private fun requireInputs(contentKey: ByteArray, index: Int, hash: ByteArray) {
        require(contentKey.size == 32)
        require(index >= 0)
        require(hash.size == 32)
    }

    private fun process(
        encrypt: Boolean,
        contentKey: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        input: ByteArray
    ): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(
            encrypt,
            AEADParameters(KeyParameter(contentKey), 128, nonce, aad)
        )
        val output = ByteArray(cipher.getOutputSize(input.size))
        val copied = cipher.processBytes(input, 0, input.size, output, 0)
        return try {
            // doFinal writes or checks the tag, and its count is added to trim the buffer from
            // getOutputSize down to the bytes actually produced.
            output.copyOf(copied + cipher.doFinal(output, copied))
        } catch (error: InvalidCipherTextException) {
            throw SecurityException("desktop file chunk authentication failed", error)
        }
    }
}
