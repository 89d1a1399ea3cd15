/*
 * A discovered LAN peer, reachable at one or more addresses that share one port.
 */
package app.renbero.desktop.lan

import java.net.InetAddress
import java.net.InetSocketAddress

data class DesktopLanPeer(
    val peerIdHex: String,
    val displayName: String,
    val addresses: List<InetAddress>,
    val port: Int,
    val profileName: String? = null,
    val deviceName: String? = null,
) {
    /**
     * Pairs every address with the same port, in list order; an empty address list gives no
     * endpoints.
     */
    fun socketAddresses(): List<InetSocketAddress> = addresses.map { address ->
        InetSocketAddress(address, port)
    }
}
