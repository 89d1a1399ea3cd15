/*
 * Tracks which peers hold sessions and which peer owns each incoming file. Every id is normalized
 * to lowercase hex first, so ids that differ only in case match. Each public method is
 * synchronized on the instance, so every check happens together with its update.
 */
package app.renbero.desktop.lan

/**
 * Lowercases the input and requires exactly length hex digits. For example, "AB12" with length 4
 * becomes "ab12", and "ab1g" throws IllegalArgumentException naming label.
 */
internal fun normalizedHex(hex: String, length: Int, label: String): String {
    val normalized = hex.lowercase()
    require(
        normalized.length == length &&
            normalized.all { it in '0'..'9' || it in 'a'..'f' },
    ) { "$label has invalid encoding" }
    return normalized
}

/**
 * Pure policy boundary for concurrent peers: enforces the global session bound and unique
 * incoming-file ownership.
 */
class DesktopMultiPeerAdmission(
    private val maxSessions: Int = MAX_SESSIONS,
) {
    private val connectedPeers = linkedSetOf<String>()
    private val incomingOwners = mutableMapOf<String, String>()

    init {
        require(maxSessions > 0)
    }

    enum class SessionResult { ACCEPTED, DUPLICATE, CAPACITY_REACHED }

    @Synchronized
    fun admitSession(peerIdHex: String): SessionResult {
        val peer = normalizedHex(peerIdHex, 16, "peer id")
        return when {
            peer in connectedPeers -> SessionResult.DUPLICATE
            // The duplicate check comes before the capacity check, so a peer already connected
            // gets DUPLICATE even when the set is full.
            connectedPeers.size >= maxSessions -> SessionResult.CAPACITY_REACHED
            else -> {
                connectedPeers += peer
                SessionResult.ACCEPTED
            }
        }
    }

    @Synchronized
    fun releaseSession(peerIdHex: String): Boolean = connectedPeers.remove(
        normalizedHex(peerIdHex, 16, "peer id"),
    )

    @Synchronized
    fun clearSessions() = connectedPeers.clear()

    @Synchronized
    fun claimIncoming(fileIdHex: String, peerIdHex: String): IncomingResult {
        val fileId = normalizedHex(fileIdHex, 32, "file id")
        val peer = normalizedHex(peerIdHex, 16, "peer id")
        val owner = incomingOwners[fileId]
        return when {
            // The first claim on a file id records the claimant. Later claims only compare peers
            // and never change the owner.
            owner == null -> {
                incomingOwners[fileId] = peer
                IncomingResult.ACCEPTED
            }
            owner == peer -> IncomingResult.SAME_PEER
            else -> IncomingResult.CONFLICT
        }
    }

    @Synchronized
    fun releaseIncoming(fileIdHex: String, peerIdHex: String): Boolean =
        incomingOwners.remove(
            normalizedHex(fileIdHex, 32, "file id"),
            normalizedHex(peerIdHex, 16, "peer id"),
        )

    enum class IncomingResult { ACCEPTED, SAME_PEER, CONFLICT }

    companion object {
        const val MAX_SESSIONS: Int = 32
    }
}
