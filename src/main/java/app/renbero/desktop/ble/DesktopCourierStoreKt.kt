@file:JvmName("DesktopCourierStoreKt")

package app.renbero.desktop.ble

/**
 * Each byte becomes two lowercase hex digits; -1 prints as "ff".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
