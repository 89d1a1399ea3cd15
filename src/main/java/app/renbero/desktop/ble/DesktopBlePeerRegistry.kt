/*
 * Keeps each connected peer id with its MTU under one lock. update reports a transition only when
 * a peer is first added or actually removed. A repeated connect just refreshes the MTU, and an
 * unknown disconnect changes nothing.
 */
package app.renbero.desktop.ble

internal class DesktopBlePeerRegistry {
    private val peers = linkedMapOf<String, Int>()

    @Synchronized
    fun update(id: String, connected: Boolean, mtu: Int): DesktopBlePeerTransition {
        return if (connected) {
            val previous = peers.put(id, mtu)
            DesktopBlePeerTransition(connected = previous == null)
        } else {
            DesktopBlePeerTransition(disconnected = peers.remove(id) != null)
        }
    }

    @Synchronized fun mtu(id: String): Int? = peers[id]
    @Synchronized fun snapshot(): Map<String, Int> = peers.toMap()
    @Synchronized fun clear(): List<String> = peers.keys.toList().also { peers.clear() }
}
