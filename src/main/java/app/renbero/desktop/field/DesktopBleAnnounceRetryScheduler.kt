package app.renbero.desktop.field

/** Signals a retry at most once per interval, starting one interval after creation. */
internal class DesktopBleAnnounceRetryScheduler(
    nowNanos: Long,
    private val intervalNanos: Long = 10_000_000_000L,
) {
    init {
        // The interval must be positive so that each take pushes the deadline strictly forward.
        require(nowNanos >= 0 && intervalNanos > 0)
    }

    private var nextRetryAtNanos = nextAt(nowNanos)

    fun takeDue(nowNanos: Long): Boolean =
        if (nowNanos < nextRetryAtNanos) false
        else {
            // Rescheduling from the poll time means a late poll never causes catch-up bursts.
            nextRetryAtNanos = nextAt(nowNanos)
            true
        }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing.
     */
    private fun nextAt(nowNanos: Long): Long =
        if (nowNanos > Long.MAX_VALUE - intervalNanos) Long.MAX_VALUE else nowNanos + intervalNanos
}
