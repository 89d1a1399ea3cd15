/*
 * Wraps an input stream so that each single read call is bounded by an idle timeout. A
 * single-thread daemon scheduler arms one task per read, and that task closes the delegate if the
 * read has not finished in time. Both read overloads go through timedRead, which reports such a
 * timeout as SocketTimeoutException whether the blocked read then returns or throws. close runs
 * its work only once and also stops the scheduler, and any read after that fails with
 * IllegalStateException.
 */
package app.renbero.desktop.update

import java.io.InputStream
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class IdleTimeoutInputStream(
    private val delegate: InputStream,
    private val timeout: Duration,
) : InputStream() {
    private val closed = AtomicBoolean(false)
    private val scheduler =
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "renbero-update-read-timeout").apply { isDaemon = true }
        }

    init {
        require(!timeout.isZero && !timeout.isNegative) { "read idle timeout must be positive" }
    }

    override fun read(): Int = timedRead { delegate.read() }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int =
        timedRead {
            delegate.read(
                buffer,
                offset,
                length,
            )
        }

    override fun close() {
        // The compare-and-set makes repeated or concurrent close calls do the closing work only
        // once.
        if (!closed.compareAndSet(false, true)) return
        try {
            delegate.close()
        } finally {
            // This sits in finally so the scheduler thread is released even when delegate.close
            // throws.
            scheduler.shutdownNow()
        }
    }

    // Closes the delegate if a single read stays idle longer than the timeout, unblocking the reader.
    private fun timedRead(block: () -> Int): Int {
        check(!closed.get()) { "update response body is closed" }
        // These flags are local to each read. Whichever side flips reading first wins the race, so
        // the timer closes the delegate only while the read is still running.
        val reading = AtomicBoolean(true)
        val timedOut = AtomicBoolean(false)
        val timeoutTask =
            scheduler.schedule(
                {
                    if (reading.compareAndSet(true, false)) {
                        timedOut.set(true)
                        runCatching { delegate.close() }
                    }
                },
                timeout.toNanos(),
                TimeUnit.NANOSECONDS,
            )
        return try {
            val result = block()
            // A read that returns after the timer closed the delegate is reported as a timeout,
            // not as data or end of stream.
            if (timedOut.get()) throw SocketTimeoutException("update response body read timed out")
            result
        } catch (failure: Throwable) {
            // An exception caused by the timer's close is rethrown as SocketTimeoutException, with
            // that exception kept as the cause.
            if (timedOut.get() && failure !is SocketTimeoutException) {
                throw SocketTimeoutException(
                    "update response body read timed out",
                ).apply { initCause(failure) }
            }
            throw failure
        } finally {
            // Flipping reading first stops a timer that fires now from closing the delegate.
            // cancel(false) then drops the pending task without interrupting it.
            reading.compareAndSet(true, false)
            timeoutTask.cancel(false)
        }
    }
}
