/*
 * Captures 16-bit mono PCM from a Java Sound capture line into a WAV file on a daemon worker
 * thread. start opens the line and launches the worker. pause and resume stop and restart the line
 * while the worker idles. stop clears the running flag, closes the line and joins the worker. The
 * worker writes a header, streams samples, rewrites the header with the final size, and reports an
 * unexpected error or the 60-second data cap through the callbacks given to start.
 */
package app.renbero.desktop.media

import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread

class JavaSoundVoiceCaptureBackend : DesktopVoiceCaptureBackend {
    @Volatile private var running = false
    @Volatile private var paused = false
    private var line: TargetDataLine? = null
    private var worker: Thread? = null

    @Synchronized
    override fun start(output: File, onLimitReached: () -> Unit, onFailure: (Throwable) -> Unit) {
        // Only one capture at a time; worker is cleared only by a stop that completes.
        check(worker == null) { "voice recorder is already active" }
        val format = AudioFormat(SAMPLE_RATE.toFloat(), SAMPLE_BITS, CHANNELS, true, false)
        val target = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, format)) as TargetDataLine
        // The line buffer is 32,768 bytes, about 0.37 s at 88,200 bytes per second.
        target.open(format, BUFFER_BYTES * 4)
        target.start()
        line = target
        running = true
        paused = false
        worker =
            thread(isDaemon = true, name = "renbero-desktop-voice") {
                capture(output, target, onLimitReached, onFailure)
            }
    }

    @Synchronized
    override fun pause() {
        // While paused, the worker polls every PAUSE_POLL_MS instead of reading from the stopped
        // line.
        check(running && !paused) { "voice recorder is not recording" }
        paused = true
        line?.stop()
    }

    @Synchronized
    override fun resume() {
        check(running && paused) { "voice recorder is not paused" }
        // The line restarts before paused is cleared, so the worker resumes reading from a running
        // line.
        line?.start()
        paused = false
    }

    override fun stop() {
        val currentWorker: Thread?
        synchronized(this) {
            running = false
            paused = false
            line?.stop()
            line?.close()
            currentWorker = worker
        }
        // Skips the join when stop runs on the worker itself, as when the recorder handles a limit
        // or failure callback; a thread cannot join its own thread.
        if (currentWorker != null && currentWorker !== Thread.currentThread()) {
            currentWorker.join(STOP_TIMEOUT_MS)
            // On timeout this throws before worker is cleared, so a later start is refused.
            check(!currentWorker.isAlive) { "microphone capture did not stop" }
        }
        synchronized(this) {
            worker = null
            line = null
        }
    }

    override fun release() {
        // A stop that swallows any failure, for cleanup paths.
        runCatching { stop() }
    }

    private fun capture(output: File, target: TargetDataLine, onLimitReached: () -> Unit, onFailure: (Throwable) -> Unit) {
        var limitReached = false
        var dataBytes = 0L
        var failure: Throwable? = null
        try {
            RandomAccessFile(output, "rw").use { wav ->
                wav.setLength(0)
                // Placeholder header; rewritten with the final data size once capture ends.
                writeWaveHeader(wav, dataLength = 0)
                val buffer = ByteArray(BUFFER_BYTES)
                while (running) {
                    if (paused) {
                        Thread.sleep(PAUSE_POLL_MS)
                        continue
                    }
                    val read = target.read(buffer, 0, buffer.size)
                    if (read <= 0) continue
                    // Caps the data at MAX_PCM_BYTES: with 5,290,000 bytes written and 8,192 read,
                    // only 2,000 are written, reaching 5,292,000 and ending the loop.
                    val writable = minOf(read.toLong(), MAX_PCM_BYTES - dataBytes).toInt()
                    if (writable > 0) {
                        wav.write(buffer, 0, writable)
                        dataBytes += writable.toLong()
                    }
                    if (dataBytes >= MAX_PCM_BYTES) {
                        limitReached = true
                        running = false
                    }
                }
                wav.seek(0)
                // The cap of 5,292,000 bytes keeps the size within Int range.
                writeWaveHeader(wav, dataLength = dataBytes.toInt())
            }
        } catch (error: Throwable) {
            // Errors after a requested stop are expected (the line gets closed) and are not reported.
            if (running) failure = error
        } finally {
            // Runs on every exit, so pause and resume fail their checks once capture has ended.
            running = false
            paused = false
            runCatching { target.stop() }
            runCatching { target.close() }
        }
        when {
            failure != null -> onFailure(failure)
            limitReached -> onLimitReached()
        }
    }

    private fun writeWaveHeader(output: RandomAccessFile, dataLength: Int) {
        val byteRate = SAMPLE_RATE * CHANNELS * (SAMPLE_BITS / 8)
        output.writeBytes("RIFF")
        // The RIFF size is the 44-byte header minus 8 plus the data, so 5,292,036 at the cap.
        writeIntLe(output, 36 + dataLength)
        output.writeBytes("WAVEfmt ")
        writeIntLe(output, 16)
        writeShortLe(output, 1)
        writeShortLe(output, CHANNELS)
        writeIntLe(output, SAMPLE_RATE)
        writeIntLe(output, byteRate)
        writeShortLe(output, CHANNELS * (SAMPLE_BITS / 8))
        writeShortLe(output, SAMPLE_BITS)
        output.writeBytes("data")
        writeIntLe(output, dataLength)
    }

    /**
     * Low byte first: 88,200 (0x00015888) is written as 0x88, 0x58, 0x01, 0x00.
     */
    private fun writeIntLe(output: RandomAccessFile, value: Int) {
        output.write(value and 0xff)
        output.write((value ushr 8) and 0xff)
        output.write((value ushr 16) and 0xff)
        output.write((value ushr 24) and 0xff)
    }

    private fun writeShortLe(output: RandomAccessFile, value: Int) {
        output.write(value and 0xff)
        output.write((value ushr 8) and 0xff)
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        const val SAMPLE_BITS = 16
        const val CHANNELS = 1
        const val BUFFER_BYTES = 8_192
        const val PAUSE_POLL_MS = 20L
        const val STOP_TIMEOUT_MS = 5_000L
        const val WAV_HEADER_BYTES = 44L
        // 60 seconds of PCM audio
        const val MAX_PCM_BYTES = SAMPLE_RATE.toLong() * CHANNELS * (SAMPLE_BITS / 8) * 60L
    }
}
