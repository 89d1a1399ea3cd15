package app.renbero.desktop.file

import app.renbero.shared.file.FileId

internal fun FileId.key(): String = copyBytes().hex()
/**
 * Each byte becomes two lowercase hex digits, so byte -1 gives "ff".
 */
internal fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it) }
