/*
 * Keeps desktop user preferences and turns them into a shared transport policy.
 */
package app.renbero.desktop

import app.renbero.shared.routing.UserTransportPolicy

internal data class DesktopSettings(
    val profileName: String = "ChatOffline user",
    val deviceName: String = "Desktop",
    val localWifi: Boolean = true,
    val p2pWifi: Boolean = false,
    val bleCourierFiles: Boolean = false,
    val cellularFiles: Boolean = false,
    val cellularText: Boolean = true,
    val relayMailbox: Boolean = true
) {
    /**
     * Both mailbox flags come from relayMailbox and both courier flags from bleCourierFiles, so
     * neither pair can differ in the result; p2pWifi feeds wifiP2p.
     */
    fun policy(): UserTransportPolicy = UserTransportPolicy(
        localWifi = localWifi,
        wifiP2p = p2pWifi,
        internetText = cellularText,
        internetFiles = cellularFiles,
        mailboxText = relayMailbox,
        mailboxFiles = relayMailbox,
        courierText = bleCourierFiles,
        courierFiles = bleCourierFiles
    )
}
