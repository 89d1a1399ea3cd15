package app.renbero.desktop.field

import app.renbero.shared.file.FileId

/**
 * Hands out the accepted incoming file id at most once per interval, and only while no incoming
 * requests are pending.
 */
internal class DesktopBleIncomingRetryScheduler(
    private val intervalNanos: Long = 5_000_000_000L,
) {
    init {
        require(intervalNanos > 0)
    }

    private var fileId: FileId? = null
    var accepted = false
        private set
    private var nextRetryAtNanos = Long.MAX_VALUE

    /** Only the first acceptance is recorded; later calls are ignored. */
    fun recordAccepted(fileId: FileId, nowNanos: Long) {
        if (accepted) return
        accepted = true
        this.fileId = fileId
        // The first retry comes one interval after acceptance, e.g. accepted at 2s is due at 7s
        // with the default.
        nextRetryAtNanos = nextAt(nowNanos)
    }

    fun takeDue(nowNanos: Long, pendingIncomingRequests: Int = 0): FileId? {
        require(pendingIncomingRequests >= 0)
        val current = fileId ?: return null
        // Wait until pending incoming requests have cleared.
        if (pendingIncomingRequests > 0) return null
        if (!accepted || nowNanos < nextRetryAtNanos) return null
        // Only a delivered retry moves the deadline. Calls blocked by pending requests leave it
        // alone, so the retry fires as soon as they clear.
        nextRetryAtNanos = nextAt(nowNanos)
        return current
    }

    private fun nextAt(nowNanos: Long): Long =
        if (nowNanos > Long.MAX_VALUE - intervalNanos) Long.MAX_VALUE else nowNanos + intervalNanos
}
