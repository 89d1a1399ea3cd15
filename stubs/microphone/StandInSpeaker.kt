/*
 * Stand-in speaker for machines without a sound card (stubs/). A Java Sound MixerProvider, registered
 * in META-INF/services beside the stand-in microphone, that offers one mixer with Clip lines. A clip
 * plays in real time into silence and, once it has played to its end or is stopped, writes what it
 * played to the WAV file named by the system property renbero.speaker.wav (or the environment
 * variable RENBERO_SPEAKER_WAV). Without the setting it offers no mixer, like a machine without sound.
 */
package app.renbero.stubs.microphone

import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider
import kotlin.concurrent.thread

class StandInSpeakerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = if (speakerSetting() != null) arrayOf(StandInSpeakerInfo) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer {
        val wav = speakerSetting()
        require(info === StandInSpeakerInfo && wav != null) { "no stand-in speaker" }
        return StandInSpeakerMixer(Path.of(wav))
    }

    private fun speakerSetting(): String? =
        (System.getProperty("renbero.speaker.wav") ?: System.getenv("RENBERO_SPEAKER_WAV"))?.takeIf { it.isNotBlank() }
}

private object StandInSpeakerInfo : Mixer.Info("Stand-in speaker", "ChatOffline stubs", "Writes played audio to a WAV file", "1")

private val CLIP_INFO = DataLine.Info(Clip::class.java, AudioFormat(44_100f, 16, 1, true, false))

private class StandInSpeakerMixer(private val wav: Path) : StandInLine(), Mixer {
    override fun getMixerInfo(): Mixer.Info = StandInSpeakerInfo
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() { opened = true }
    override fun close() { opened = false }
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(CLIP_INFO)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> =
        if (info != null && isLineSupported(info)) arrayOf(CLIP_INFO) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> = emptyArray()

    /** Clips of any PCM format. */
    override fun isLineSupported(info: Line.Info): Boolean =
        info.lineClass.isAssignableFrom(Clip::class.java) &&
            (info as? DataLine.Info)?.formats.orEmpty().all {
                it.encoding == AudioFormat.Encoding.PCM_SIGNED || it.encoding == AudioFormat.Encoding.PCM_UNSIGNED
            }

    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "unsupported line $info" }
        return StandInClip(wav)
    }

    override fun getMaxLines(info: Line.Info?): Int = AudioSystem.NOT_SPECIFIED
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("no synchronization")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("no synchronization")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false
}

private class StandInClip(private val wav: Path) : Clip {
    private val listeners = CopyOnWriteArrayList<LineListener>()
    private var format = CLIP_INFO.formats.first()
    private var data = ByteArray(0)
    @Volatile private var opened = false
    @Volatile private var running = false
    @Volatile private var position = 0
    private var player: Thread? = null

    override fun open(format: AudioFormat, data: ByteArray, offset: Int, bufferSize: Int) {
        this.format = format
        this.data = data.copyOfRange(offset, offset + bufferSize)
        position = 0
        opened = true
        fire(LineEvent.Type.OPEN)
    }

    override fun open(stream: AudioInputStream) {
        val bytes = stream.readAllBytes()
        open(stream.format, bytes, 0, bytes.size)
    }

    override fun open() = throw IllegalArgumentException("a clip opens with its audio")

    override fun close() {
        stop()
        opened = false
        fire(LineEvent.Type.CLOSE)
    }

    @Synchronized
    override fun start() {
        if (running || !opened) return
        running = true
        fire(LineEvent.Type.START)
        val from = position
        player = thread(isDaemon = true, name = "stand-in-speaker") { play(from) }
    }

    /** Advances the position at the format's frame rate, then writes the frames it passed. */
    private fun play(from: Int) {
        val startedNs = System.nanoTime()
        while (running && position < frameLength) {
            Thread.sleep(10)
            position = minOf(frameLength, from + ((System.nanoTime() - startedNs) / 1e9 * format.frameRate).toInt())
        }
        val played = data.copyOfRange(from * format.frameSize, position * format.frameSize)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(played), format, (played.size / format.frameSize).toLong()), AudioFileFormat.Type.WAVE, wav.toFile())
        running = false
        fire(LineEvent.Type.STOP)
    }

    override fun stop() {
        running = false
        // A listener that closes the clip on STOP runs on the player thread, which cannot wait for itself.
        player?.takeIf { it !== Thread.currentThread() }?.join()
    }

    private fun fire(type: LineEvent.Type) = listeners.forEach { it.update(LineEvent(this, type, position.toLong())) }

    override fun getFrameLength(): Int = data.size / format.frameSize
    override fun getMicrosecondLength(): Long = (frameLength * 1_000_000.0 / format.frameRate).toLong()
    override fun setFramePosition(frames: Int) { position = frames.coerceIn(0, frameLength) }
    override fun setMicrosecondPosition(microseconds: Long) = setFramePosition((microseconds * format.frameRate / 1_000_000.0).toInt())
    override fun setLoopPoints(start: Int, end: Int) = Unit
    override fun loop(count: Int) = start()
    override fun drain() { while (running) Thread.sleep(10) }
    override fun flush() = Unit
    override fun isRunning(): Boolean = running
    override fun isActive(): Boolean = running
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize(): Int = data.size
    override fun available(): Int = 0
    override fun getFramePosition(): Int = position
    override fun getLongFramePosition(): Long = position.toLong()
    override fun getMicrosecondPosition(): Long = (position * 1_000_000.0 / format.frameRate).toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = DataLine.Info(Clip::class.java, format)
    override fun isOpen(): Boolean = opened
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    override fun addLineListener(listener: LineListener) { listeners += listener }
    override fun removeLineListener(listener: LineListener) { listeners -= listener }
}
