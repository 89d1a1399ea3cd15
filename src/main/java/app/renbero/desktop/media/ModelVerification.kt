/*
 * Holds a model check's capability status, with optional byte count and computed SHA-256.
 */
package app.renbero.desktop.media

internal data class ModelVerification(
    val status: LocalTranscriptionCapabilityStatus,
    val bytes: Long? = null,
    val actualSha256: String? = null,
)
