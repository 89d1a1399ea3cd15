package app.renbero.desktop.file

private fun ByteArray.hex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Only 16 lowercase hex characters are accepted, which decode to 8 bytes.
 */
private fun String.hexBytes(): ByteArray {
    require(length == 16 && all { it in '0'..'9' || it in 'a'..'f' })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
