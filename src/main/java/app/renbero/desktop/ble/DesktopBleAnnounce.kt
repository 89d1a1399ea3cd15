package app.renbero.desktop.ble

/**
 * Two lowercase digits per byte, negative bytes included. It is file-private, so the copy in the
 * same package doesn't clash.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
