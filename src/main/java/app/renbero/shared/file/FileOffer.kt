/*
 * Holds every field of a file offer. The FILE_* codec checks the rules between fields when
 * encoding, such as chunkCount matching byteCount and chunkSize, and expiry falling after issue.
 */
package app.renbero.shared.file

/**
 * FILE_OFFER: the signed description of a file. [originSignature] covers
 * [FileProtocolCodec.encodeOfferForSigning]. Equality compares the array fields by content.
 */
data class FileOffer(
    override val fileId: FileId,
    val originDeviceId: ByteArray,
    val displayName: String,
    val detectedMime: String,
    val byteCount: Long,
    val chunkSize: Int,
    val chunkCount: Int,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    val contentSha256: ByteArray,
    val originSignature: ByteArray,
) : FileTransferMessage {
    override fun equals(other: Any?): Boolean = other is FileOffer && other.fileId == fileId &&
        other.originDeviceId.contentEquals(originDeviceId) && other.displayName == displayName &&
        other.detectedMime == detectedMime && other.byteCount == byteCount &&
        other.chunkSize == chunkSize && other.chunkCount == chunkCount &&
        other.issuedAtMs == issuedAtMs && other.expiresAtMs == expiresAtMs &&
        other.contentSha256.contentEquals(contentSha256) &&
        other.originSignature.contentEquals(originSignature)

    /**
     * Only the file id is hashed. Equal offers always share it, so the hash agrees with the
     * content-based equals above; offers for the same file differ only through equals.
     */
    override fun hashCode(): Int = fileId.hashCode()
}
