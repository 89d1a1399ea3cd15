/*
 * Stand-in microphone for machines without one (stubs/). A Java Sound MixerProvider, registered in
 * META-INF/services, that offers one mixer with one TargetDataLine. The line plays the WAV file
 * named by the system property renbero.microphone.wav (or the environment variable
 * RENBERO_MICROPHONE_WAV) at the format the caller asks for, paced in real time like a live
 * microphone, and gives silence once the file has ended. Without the setting it offers no mixer.
 */
package app.renbero.stubs.microphone

import java.nio.file.Files
import java.nio.file.Path
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

class StandInMicrophoneProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = if (wavSetting() != null) arrayOf(StandInMixerInfo) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer {
        val wav = wavSetting()
        require(info === StandInMixerInfo && wav != null) { "no stand-in microphone" }
        return StandInMicrophoneMixer(Path.of(wav))
    }

    private fun wavSetting(): String? =
        (System.getProperty("renbero.microphone.wav") ?: System.getenv("RENBERO_MICROPHONE_WAV"))?.takeIf { it.isNotBlank() }
}

private object StandInMixerInfo : Mixer.Info("Stand-in microphone", "ChatOffline stubs", "Plays a WAV file as microphone input", "1")

private val DEFAULT_FORMAT = AudioFormat(44_100f, 16, 1, true, false)

/** Line methods that the stand-ins share: no controls, no listeners. */
private abstract class StandInLine : Line {
    @Volatile protected var opened = false
    override fun isOpen(): Boolean = opened
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    /**
     * Listeners are ignored, so no LineEvent is ever sent in this stub, unlike Java Sound lines,
     * which notify registered listeners of OPEN, CLOSE, START and STOP.
     */
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}

private class StandInMicrophoneMixer(private val wav: Path) : StandInLine(), Mixer {
    private val targetInfo = DataLine.Info(TargetDataLine::class.java, DEFAULT_FORMAT)
    override fun getMixerInfo(): Mixer.Info = StandInMixerInfo
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() { opened = true }
    override fun close() { opened = false }
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(targetInfo)
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> =
        if (info != null && isLineSupported(info)) arrayOf(targetInfo) else emptyArray()

    /** Any PCM format is offered: the WAV file is converted to what the caller asks for. */
    override fun isLineSupported(info: Line.Info): Boolean =
        info.lineClass.isAssignableFrom(TargetDataLine::class.java) &&
            (info as? DataLine.Info)?.formats.orEmpty().all {
                it.encoding == AudioFormat.Encoding.PCM_SIGNED || it.encoding == AudioFormat.Encoding.PCM_UNSIGNED
            }

    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "unsupported line $info" }
        return StandInMicrophoneLine(wav, (info as? DataLine.Info)?.formats?.firstOrNull() ?: DEFAULT_FORMAT)
    }

    override fun getMaxLines(info: Line.Info?): Int = AudioSystem.NOT_SPECIFIED
    override fun getSourceLines(): Array<Line> = emptyArray()
    /**
     * Always empty, even while a line from getLine is open, unlike Java Sound mixers, whose
     * getTargetLines lists their open target lines.
     */
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("no synchronization")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("no synchronization")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false
}

private class StandInMicrophoneLine(private val wav: Path, private var format: AudioFormat) : StandInLine(), TargetDataLine {
    private var input: AudioInputStream? = null
    private var bufferBytes = 0
    @Volatile private var running = false
    // Bytes handed out, and how many were due when the line last started; the rest falls due at
    // the format's byte rate from then on.
    @Volatile private var delivered = 0L
    private var dueAtStart = 0L
    private var startedNs = 0L

    override fun open(format: AudioFormat, bufferSize: Int) {
        check(Files.isRegularFile(wav)) { "stand-in microphone file $wav is missing" }
        input = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(wav.toFile()))
        this.format = format
        bufferBytes = bufferSize
        opened = true
    }

    override fun open(format: AudioFormat) = open(format, (format.frameRate * format.frameSize / 2).toInt())
    override fun open() = open(format)

    @Synchronized
    override fun close() {
        running = false
        opened = false
        input?.close()
        input = null
    }

    @Synchronized
    override fun start() {
        dueAtStart = delivered
        startedNs = System.nanoTime()
        running = true
    }

    override fun stop() { running = false }

    /** Blocks until [length] bytes have fallen due; returns fewer when the line stops or closes. */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val frame = format.frameSize
        require(length % frame == 0) { "length must be whole frames" }
        var done = 0
        while (done < length && running && opened) {
            val ready = (minOf(available().toLong(), (length - done).toLong()) / frame * frame).toInt()
            if (ready == 0) {
                Thread.sleep(5)
                continue
            }
            synchronized(this) {
                val source = input ?: return done
                val got = source.readNBytes(buffer, offset + done, ready)
                // Past the end of the file the microphone hears silence.
                buffer.fill(if (format.encoding == AudioFormat.Encoding.PCM_UNSIGNED) 0x80.toByte() else 0, offset + done + got, offset + done + ready)
            }
            done += ready
            delivered += ready
        }
        return done
    }

    @Synchronized
    override fun available(): Int {
        if (!running) return 0
        val byteRate = format.frameRate.toDouble() * format.frameSize
        val due = dueAtStart + ((System.nanoTime() - startedNs) / 1e9 * byteRate).toLong()
        return (due - delivered).coerceIn(0L, bufferBytes.toLong()).toInt()
    }

    override fun drain() = Unit
    /**
     * flush discards nothing in this stub: bytes already due stay in available() and are still
     * delivered, whereas DataLine.flush drops queued data.
     */
    override fun flush() = Unit
    override fun isRunning(): Boolean = running
    override fun isActive(): Boolean = running
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize(): Int = bufferBytes
    override fun getFramePosition(): Int = getLongFramePosition().toInt()
    override fun getLongFramePosition(): Long = delivered / format.frameSize
    override fun getMicrosecondPosition(): Long = (getLongFramePosition() * 1_000_000.0 / format.frameRate).toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = DataLine.Info(TargetDataLine::class.java, format)
}
