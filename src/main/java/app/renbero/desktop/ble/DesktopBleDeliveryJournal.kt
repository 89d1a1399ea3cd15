package app.renbero.desktop.ble

/**
 * Lowercase hex, two digits per byte. It is file-private, like the copy in the announce file.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
