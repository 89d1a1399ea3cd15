package app.renbero.desktop.lan

import app.renbero.shared.file.FileId

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Lowercase hex of the file id bytes, two characters per byte.
 */
private fun FileId.key(): String = copyBytes().toHex()
