@file:JvmName("DesktopTranscriptVaultKt")

package app.renbero.desktop.media

/**
 * Two lowercase hex digits per byte, negatives included: -1 gives "ff", 10 gives "0a".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
