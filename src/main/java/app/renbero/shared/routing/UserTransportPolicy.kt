/*
 * Turns the user's per-transport switches into one route for a file, given what the peer can be
 * reached over right now. routeFile reads only localWifi, courierFiles and mailboxFiles, and it
 * tries them in a fixed order.
 */
package app.renbero.shared.routing

/**
 * The transports the user allows, for text and for files separately.
 */
data class UserTransportPolicy(
    val localWifi: Boolean,
    val wifiP2p: Boolean,
    val internetText: Boolean,
    val internetFiles: Boolean,
    val mailboxText: Boolean,
    val mailboxFiles: Boolean,
    val courierText: Boolean,
    val courierFiles: Boolean
) {
    /**
     * Picks the first allowed transport for a file, nearest first: the local network, then the
     * BLE courier. A peer reachable on neither is queued for the mailbox when that is allowed.
     */
    fun routeFile(lanReachable: Boolean, bleReachable: Boolean): RouteDecision = when {
        localWifi && lanReachable -> RouteDecision(RouteTransport.LOCAL_WIFI)
        courierFiles && bleReachable -> RouteDecision(RouteTransport.BLE_COURIER)
        // The mailbox needs no reachability, so with mailboxFiles on, a file always gets a route.
        mailboxFiles -> RouteDecision(RouteTransport.MAILBOX)
        else -> RouteDecision(null)
    }
}

enum class RouteTransport(val label: String) {
    LOCAL_WIFI("Локальная сеть"),
    BLE_COURIER("BLE-курьер"),
    MAILBOX("Почтовый ящик")
}

/**
 * The transport chosen for one item; null when the policy allows none that can reach the peer.
 */
data class RouteDecision(val transport: RouteTransport?) {
    /**
     * With no transport, callers get this fallback label instead of null.
     */
    val label: String get() = transport?.label ?: "Нет разрешённого канала"
}
