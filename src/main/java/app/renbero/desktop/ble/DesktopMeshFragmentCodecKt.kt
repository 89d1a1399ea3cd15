@file:JvmName("DesktopMeshFragmentCodecKt")

package app.renbero.desktop.ble

/**
 * Output is twice the input length; 0x0a becomes "0a".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
