/*
 * Holds one wire frame and rejects, at construction, a peer id other than 8 bytes or a payload
 * above 64 KiB.
 */
package app.renbero.desktop.lan

data class DesktopLanFrame(
    val type: DesktopLanFrameType,
    val sourcePeerId: ByteArray,
    val payload: ByteArray,
) {
    init {
        require(sourcePeerId.size == 8)
        require(payload.size <= MAX_PAYLOAD_BYTES)
    }

    companion object {
        const val MAX_PAYLOAD_BYTES = 64 * 1024
    }
}
