/*
 * An immutable view of the private file endpoint, published after each change. Link and pending
 * fields are current counts, while the Long counters accumulate from zero over one endpoint's
 * lifetime.
 */
package app.renbero.desktop.ble

/**
 * The defaults describe an endpoint with no links, pending work or traffic.
 */
data class DesktopBlePrivateFileSnapshot(
    val trustedLinks: Int = 0,
    val trustedPeerIds: Set<String> = emptySet(),
    val pendingFileMessages: Int = 0,
    val pendingIncomingRequestMessages: Int = 0,
    val pendingVerifiedAckMessages: Int = 0,
    val pendingTrustControlMessages: Int = 0,
    val sentFileMessages: Long = 0,
    val replayedFileMessages: Long = 0,
    val replayedTrustControlMessages: Long = 0,
    val receivedFileMessages: Long = 0,
    val deliveryAcksSent: Long = 0,
    val deliveryAcksReceived: Long = 0,
    val rejectedPackets: Long = 0,
    val receivedOffers: Long = 0,
    val receivedKeys: Long = 0,
    val receivedChunks: Long = 0,
    val receivedOtherFileMessages: Long = 0,
    val applicationRejectedFileMessages: Long = 0,
    val pendingProtocolAssemblies: Int = 0,
)
