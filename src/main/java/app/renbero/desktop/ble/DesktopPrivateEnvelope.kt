/*
 * Immutable fields of a decoded, signature-checked private envelope, as returned by the codec's
 * decode and checked by accepts.
 */
package app.renbero.desktop.ble

data class DesktopPrivateEnvelope(
    val originPeerId: ByteArray,
    val originNoiseStatic: ByteArray,
    val originSigningPublic: ByteArray,
    val createdAtMs: Long,
    val type: DesktopPrivateMessageType,
    val messageId: ByteArray,
    val body: ByteArray,
    val signature: ByteArray,
)

private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte) }
