/*
 * Holds one parsed fragment: an 8-byte shared id, its position and count, the original packet type
 * and the chunk bytes.
 */
package app.renbero.desktop.ble

data class DesktopMeshFragment(
    val id: ByteArray,
    val index: Int,
    val total: Int,
    val originalType: Int,
    val chunk: ByteArray,
)
