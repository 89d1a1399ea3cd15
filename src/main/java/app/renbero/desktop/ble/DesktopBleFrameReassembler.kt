/*
 * Turns raw BLE writes into whole packets, with a separate partial assembly for each link and
 * frame id. Unframed writes pass straight through as copies. Framed ones are collected until every
 * index up to the frame's total has arrived, and any inconsistency drops the partial packet.
 */
package app.renbero.desktop.ble

/**
 * Собирает пакеты из BLE-кадров [DesktopBleFrameCodec] отдельно для каждой линии. Запись без
 * заголовка кадра (первый байт не MAGIC) уже является целым пакетом.
 */
internal class DesktopBleFrameReassembler {
    private class Assembly(val total: Int) {
        val chunks = arrayOfNulls<ByteArray>(total)
        var present = 0
    }

    /**
     * Keyed by link and frame id, so the same frame id on two links assembles separately; an entry
     * leaves only on completion, on a mismatch or on a clear call.
     */
    private val assemblies = LinkedHashMap<Pair<String, Int>, Assembly>()

    @Synchronized
    fun offer(linkId: String, raw: ByteArray): DesktopBleFrameIngress {
        if (raw.isEmpty()) return DesktopBleFrameIngress.Invalid
        if (raw[0].toInt() and 0xFF != DesktopBleFrameCodec.MAGIC) return DesktopBleFrameIngress.Packet(raw.copyOf())
        val frame = DesktopBleFrameCodec.decode(raw) ?: return DesktopBleFrameIngress.Invalid
        val key = linkId to frame.frameId
        val assembly = assemblies.getOrPut(key) { Assembly(frame.total) }
        // A frame that disagrees on the count or repeats an index spoils the whole packet.
        if (assembly.total != frame.total || assembly.chunks[frame.index] != null) {
            assemblies.remove(key)
            return DesktopBleFrameIngress.Invalid
        }
        assembly.chunks[frame.index] = frame.chunk
        // Example: with total 3 and indices arriving 2, 0, 1, present goes 1, 2, 3, and the third
        // call returns chunks 0, 1 and 2 joined in index order.
        if (++assembly.present < assembly.total) return DesktopBleFrameIngress.Incomplete
        assemblies.remove(key)
        return DesktopBleFrameIngress.Packet(assembly.chunks.fold(ByteArray(0)) { packet, chunk -> packet + chunk!! })
    }

    @Synchronized
    fun clear(linkId: String) {
        assemblies.keys.removeAll { it.first == linkId }
    }

    @Synchronized
    fun clear() = assemblies.clear()

    @Synchronized
    fun pendingCount(): Int = assemblies.size
}
