package app.renbero.desktop.ble

private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) { bytes.forEach { append("%02x".format(it)) } }

private fun hexBytes(text: String): ByteArray {
    // Accepts only 16 lowercase hex digits, the 8-byte form hex() produces.
    require(text.length == 16 && text.all { it in '0'..'9' || it in 'a'..'f' })
    return text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
