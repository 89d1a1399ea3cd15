/*
 * Rebuilds fragmented mesh packets. Assemblies are keyed by sender id and fragment id, so pieces
 * arriving on different links join one assembly. Each offer first expires old assemblies, then
 * checks the fragment against the first one seen. On the last missing index it returns the
 * original type and payload, together with the set of links that carried the pieces.
 */
package app.renbero.desktop.ble

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Собирает пакеты из протокольных фрагментов (type 32) одного отправителя. Фрагменты одного id
 * могут прийти по разным линиям; незавершённая сборка забывается через [maxAgeMs].
 */
internal class DesktopMeshFragmentReassembler(
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxAgeMs: Long = 30_000L,
) {
    private class Assembly(val head: DesktopMeshPacket, val fragment: DesktopMeshFragment, val startedAtMs: Long) {
        val chunks = arrayOfNulls<ByteArray>(fragment.total)
        val links = linkedSetOf<String>()
    }

    private val assemblies = LinkedHashMap<String, Assembly>()

    @Synchronized
    fun offer(linkId: String, packet: DesktopMeshPacket): DesktopMeshFragmentIngress {
        val now = clock()
        // Runs before validation, so even an invalid offer expires entries. With maxAgeMs 30 000,
        // an assembly started at 1 000 survives at 31 000 and is dropped at 31 001; one stamped
        // after now, as when the clock goes back, is dropped too.
        assemblies.values.removeAll { now - it.startedAtMs > maxAgeMs || now < it.startedAtMs }
        if (packet.type != DesktopMeshPacketCodec.TYPE_FRAGMENT) return DesktopMeshFragmentIngress.Invalid
        val fragment = DesktopMeshFragmentCodec.decode(packet.payload) ?: return DesktopMeshFragmentIngress.Invalid
        val key = "${packet.senderId.hex()}:${fragment.id.hex()}"
        val assembly = assemblies.getOrPut(key) { Assembly(packet, fragment, now) }
        val head = assembly.head
        // Every fragment must repeat the header of the first one and must not repeat an index.
        if (fragment.total != assembly.fragment.total ||
            fragment.originalType != assembly.fragment.originalType ||
            packet.ttl != head.ttl || packet.timestampMs != head.timestampMs ||
            !packet.recipientId.contentEquals(head.recipientId) ||
            assembly.chunks[fragment.index] != null
        ) {
            assemblies.remove(key)
            return DesktopMeshFragmentIngress.Invalid
        }
        assembly.chunks[fragment.index] = fragment.chunk
        assembly.links += linkId
        if (assembly.chunks.any { it == null }) return DesktopMeshFragmentIngress.Incomplete
        // The rebuilt packet keeps the first fragment's header, whose sender, ttl, timestamp and
        // recipient every fragment matched.
        assemblies.remove(key)
        val payload = assembly.chunks.fold(ByteArray(0)) { whole, chunk -> whole + chunk!! }
        return DesktopMeshFragmentIngress.Complete(
            head.copy(type = fragment.originalType, payload = payload),
            assembly.links.toSet(),
        )
    }

    /** Drops every assembly that this link contributed to. */
    @Synchronized
    fun clear(linkId: String) {
        // The assembly is dropped even when other links also carried its fragments.
        assemblies.values.removeAll { linkId in it.links }
    }

    @Synchronized
    fun pendingCount(): Int = assemblies.size
}
