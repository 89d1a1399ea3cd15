/*
 * Models the result of taking in one fragment: still incomplete, rejected, or a reassembled packet
 * with the link strings that contributed to it.
 */
package app.renbero.desktop.ble

sealed interface DesktopMeshFragmentIngress {
    data object Incomplete : DesktopMeshFragmentIngress

    data object Invalid : DesktopMeshFragmentIngress

    data class Complete(val packet: DesktopMeshPacket, val contributingLinks: Set<String>) : DesktopMeshFragmentIngress
}
