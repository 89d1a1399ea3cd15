/*
 * Runs an external command as an argument vector under a time limit and captures its merged stdout
 * and stderr up to a byte cap. A daemon thread drains the process output into a shared buffer
 * while the calling thread waits for exit. The two atomics carry the reader's failure and
 * truncation back to the caller. After the wait, the caller joins the reader briefly, decodes the
 * captured bytes, and reports the exit code, timeout and truncation.
 */
package app.renbero.desktop.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.min

/** Executes fixed command vectors without allowing stdout/stderr to grow without bound. */
class BoundedDesktopCommandRunner(
    private val maximumOutputBytes: Int = 64 * 1024,
) : DesktopCommandRunner {

    init {
        // The cap must lie between 1 KiB and 1 MiB inclusive; the default of 64 KiB passes.
        require(maximumOutputBytes in 1024..1024 * 1024) { "command output limit is invalid" }
    }

    override fun run(command: List<String>, timeout: Duration): DesktopCommandResult {
        require(command.isNotEmpty() && command.none { it.isBlank() }) { "command is empty" }
        require(!timeout.isZero && !timeout.isNegative && timeout <= Duration.ofMinutes(5)) { "command timeout is invalid" }
        val builder = ProcessBuilder(command).redirectErrorStream(true)
        // Forces the C locale in the child so tool messages do not vary with the user's locale
        // settings.
        builder.environment()["LC_ALL"] = "C"
        val process = builder.start()
        // Starts at the smaller of the cap and the 8 KiB default buffer size; the stream grows as
        // bytes are written.
        val captured = ByteArrayOutputStream(minOf(maximumOutputBytes, DEFAULT_BUFFER_SIZE))
        val readerError = AtomicReference<Throwable?>(null)
        val truncated = AtomicBoolean(false)
        val reader = thread(name = "renbero-authenticity-command-output", isDaemon = true) {
            try {
                process.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    try {
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // With a cap of 1024, 1000 bytes held and a read of 300, remaining is
                            // 24: 24 bytes are kept and truncation is flagged. Later reads keep
                            // draining the pipe without storing anything.
                            val remaining = maximumOutputBytes - captured.size()
                            if (remaining > 0) captured.write(buffer, 0, min(count, remaining))
                            if (count > remaining) truncated.set(true)
                        }
                    } finally {
                        // Clears the copy buffer once reading ends, whether reading finished
                        // normally or failed.
                        buffer.fill(0)
                    }
                }
            } catch (error: Throwable) {
                readerError.set(error)
            }
        }
        val finished = try {
            // Returns false if the process is still running when the timeout expires.
            process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag, kills the child, and reports the interruption as an
            // IOException.
            Thread.currentThread().interrupt()
            process.destroyForcibly()
            throw IOException("authenticity command interrupted", error)
        }
        if (!finished) {
            // Asks the process to stop, then kills it forcibly if it has not exited within two
            // seconds.
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        }
        // Waits at most two seconds, so the reader may still be running afterward.
        reader.join(2_000)
        // A read failure is raised only when the process finished in time; after a timeout it is
        // dropped and timedOut reports the case.
        readerError.get()?.let { if (finished) throw IOException("failed to read authenticity command output", it) }
        val outputBytes = captured.toByteArray()
        val output = try {
            outputBytes.toString(Charsets.UTF_8)
        } finally {
            outputBytes.fill(0)
        }
        // A reader that is still alive may have bytes left unread, so that output also counts as
        // truncated.
        val truncatedOutput = truncated.get() || reader.isAlive
        return DesktopCommandResult(
            if (finished) process.exitValue() else -1,
            output,
            !finished,
            truncatedOutput,
        )
    }
}
