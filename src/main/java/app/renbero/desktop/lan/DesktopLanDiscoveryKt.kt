package app.renbero.desktop.lan

import javax.jmdns.ServiceInfo

/**
 * Returns null instead of throwing when the property cannot be read.
 */
private fun ServiceInfo.propertyString(name: String): String? =
    runCatching { getPropertyString(name) }.getOrNull()

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
