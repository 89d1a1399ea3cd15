package app.renbero.desktop.field

/**
 * Negative bytes print unsigned, e.g. [0x0a, -1] gives "0aff".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
