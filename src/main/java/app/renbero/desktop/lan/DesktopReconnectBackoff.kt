package app.renbero.desktop.lan

/** Waits before reconnect attempts: 1 s, doubling with each attempt, at most 64 s. */
internal object DesktopReconnectBackoff {
    private const val BASE_MILLIS = 1_000L
    private const val MAX_DOUBLINGS = 6

    /** The first attempt is 1; lower counts are treated as the first. */
    fun delayMillis(attempt: Int): Long = BASE_MILLIS shl (attempt - 1).coerceIn(0, MAX_DOUBLINGS)
}
