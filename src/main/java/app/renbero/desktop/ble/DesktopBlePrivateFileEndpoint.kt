package app.renbero.desktop.ble

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

private fun String.hexBytes(): ByteArray {
    // Only exactly 16 lowercase hex characters pass, giving 8 bytes; anything else throws
    // IllegalArgumentException.
    require(length == 16 && all { it in "0123456789abcdef" })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
