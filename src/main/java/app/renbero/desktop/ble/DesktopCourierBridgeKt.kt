package app.renbero.desktop.ble

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Accepts only 16 lowercase hex characters, giving 8 bytes; anything else throws
 * IllegalArgumentException.
 */
private fun String.hexBytes(): ByteArray = require(length == 16 && all { it in "0123456789abcdef" }).let {
    chunked(2).map { pair -> pair.toInt(16).toByte() }.toByteArray()
}
