/*
 * Records real speech through DesktopVoiceMessageRecorder and JavaSoundVoiceCaptureBackend. The
 * microphone input is a WAV file that espeak-ng generates, and its path is passed in the
 * renbero.microphone.wav system property. The first test takes a recording through pause, resume,
 * stop and hand-off, and checks that paused time is left out of both the elapsed counter and the
 * audio, and that stages are reported in order. The second covers the duration limit, cancelling
 * from paused and stopped states, and failure when no input is available. The property is cleared
 * after each test.
 */
package app.renbero.desktop.media

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Records through the program's Java Sound backend from the stand-in microphone in
 * stubs/microphone, which plays the WAV named by renbero.microphone.wav in real time.
 */
class DesktopVoiceMessageRecorderTest {
    @TempDir
    lateinit var dir: Path

    private val store by lazy { DesktopEphemeralVoiceStore(dir.resolve("voice")) }

    private fun useMicrophone() {
        val wav = dir.resolve("speech.wav")
        // Needs espeak-ng on the PATH, and the test fails if it exits non-zero; inheritIO shows
        // its output.
        val espeak = ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.toString(), "Hello, this is a voice message from the test.")
            .inheritIO().start()
        assertEquals(0, espeak.waitFor())
        System.setProperty("renbero.microphone.wav", wav.toString())
    }

    @AfterTest
    fun noMicrophone() {
        System.clearProperty("renbero.microphone.wav")
    }

    /**
     * Only names matching VOICE_FILE count, so other files in the directory do not affect the
     * emptiness checks.
     */
    private fun voiceFiles(): List<String> = dir.resolve("voice").toFile().list().orEmpty().filter { VOICE_FILE.matches(it) }

    private fun awaitStage(recorder: DesktopVoiceMessageRecorder, stage: DesktopVoiceRecordingStage) {
        // Polls every 20 ms for up to 5 s; if the stage is not reached, the failure message is the
        // recorder's error text.
        val deadline = System.currentTimeMillis() + 5_000
        while (recorder.stage != stage && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(stage, recorder.stage, recorder.error)
    }

    /** Bytes per second of the backend's format: 44.1 kHz, 16-bit, mono. */
    private fun seconds(file: File): Double {
        val format = AudioSystem.getAudioFileFormat(file)
        assertEquals(AudioFileFormat.Type.WAVE, format.type)
        assertEquals(44_100f, format.format.sampleRate)
        assertEquals(16, format.format.sampleSizeInBits)
        assertEquals(1, format.format.channels)
        assertFalse(format.format.isBigEndian)
        // Data length must be frames × 2 after a 44-byte header, for mono 16-bit samples. For
        // example, 1.5 s is 66 150 frames and 132 300 data bytes.
        assertEquals(file.length() - 44, format.frameLength * 2L)
        return format.frameLength / 44_100.0
    }

    @Test
    fun `voice message is recorded from the microphone, paused and handed off`() {
        useMicrophone()
        val stages = mutableListOf<DesktopVoiceRecordingStage>()
        // onChange collects every stage transition for the order check at the end.
        val recorder = DesktopVoiceMessageRecorder(store, JavaSoundVoiceCaptureBackend(), onChange = { stages += it })
        recorder.start()
        // start reaches RECORDING before it returns, and the error text is shown if it does not.
        assertEquals(DesktopVoiceRecordingStage.RECORDING, recorder.stage, recorder.error)
        // 0.9 s recording, 0.6 s paused, then 0.6 s recording gives about 1.5 s of audio.
        Thread.sleep(900)
        recorder.pause()
        Thread.sleep(600)
        recorder.resume()
        Thread.sleep(600)
        val file = assertNotNull(recorder.stop())
        assertEquals(DesktopVoiceRecordingStage.READY, recorder.stage)
        assertFalse(recorder.limitReached)

        // About 1.5 s recorded: the paused 0.6 s is neither counted nor captured.
        val length = seconds(file)
        // The 1 450 to 2 000 ms window allows for scheduling delays around the 1 500 ms of
        // recorded sleeps.
        assertTrue(recorder.elapsedMs in 1_450..2_000, "elapsed ${recorder.elapsedMs} ms")
        // The file's duration and elapsedMs must agree within 0.25 s.
        assertTrue(abs(length - recorder.elapsedMs / 1000.0) < 0.25, "recorded $length s")
        // Reads the samples after the 44-byte header as little-endian 16-bit values.
        val samples = ByteBuffer.wrap(file.readBytes(), 44, (file.length() - 44).toInt()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val loudest = (0 until samples.limit()).maxOf { abs(samples.get(it).toInt()) }
        // A peak above 1 000 out of 32 767 shows that sound, not silence, was captured.
        assertTrue(loudest > 1_000, "speech was captured, loudest sample $loudest")

        assertEquals(file, recorder.handOff())
        assertEquals(DesktopVoiceRecordingStage.HANDED_OFF, recorder.stage)
        // After consume the voice directory holds no recordings, as the next assertion checks.
        store.consume(file) { assertTrue(it.length() > 44) }
        assertEquals(emptyList(), voiceFiles())
        assertEquals(
            listOf(
                DesktopVoiceRecordingStage.RECORDING, DesktopVoiceRecordingStage.PAUSED, DesktopVoiceRecordingStage.RECORDING,
                DesktopVoiceRecordingStage.READY, DesktopVoiceRecordingStage.HANDED_OFF,
            ),
            stages,
        )
    }

    @Test
    fun `time limit stops the recording, cancel deletes it, and no microphone fails with the recorder's text`() {
        useMicrophone()
        // A 700 ms limit makes the recorder stop by itself and reach READY with limitReached set.
        val limited = DesktopVoiceMessageRecorder(store, JavaSoundVoiceCaptureBackend(), maxDurationMs = 700)
        limited.start()
        awaitStage(limited, DesktopVoiceRecordingStage.READY)
        assertTrue(limited.limitReached)
        val limitedFile = limited.handOff()
        val length = seconds(limitedFile)
        // java.util.Timer may fire a millisecond or two before the nanoTime clock reaches the limit.
        assertTrue(limited.elapsedMs in 690..1_500, "elapsed ${limited.elapsedMs} ms")
        assertTrue(abs(length - limited.elapsedMs / 1000.0) < 0.25, "recorded $length s")
        // Deleted so it does not count in the emptiness checks that follow.
        store.delete(limitedFile)

        val cancelled = DesktopVoiceMessageRecorder(store, JavaSoundVoiceCaptureBackend())
        cancelled.start()
        Thread.sleep(300)
        cancelled.pause()
        // Cancelling from PAUSED leaves no recording in the directory.
        cancelled.cancel()
        assertEquals(DesktopVoiceRecordingStage.CANCELLED, cancelled.stage)
        assertEquals(emptyList(), voiceFiles())
        // A cancelled recorder starts afresh and can be cancelled after it stopped.
        cancelled.start()
        Thread.sleep(200)
        // stop returns a file, and the cancel after it still removes that file.
        assertNotNull(cancelled.stop())
        cancelled.cancel()
        assertEquals(DesktopVoiceRecordingStage.CANCELLED, cancelled.stage)
        assertEquals(emptyList(), voiceFiles())

        System.clearProperty("renbero.microphone.wav")
        // With the property cleared there is no input, so start fails before it returns and leaves
        // no file behind.
        val deaf = DesktopVoiceMessageRecorder(store, JavaSoundVoiceCaptureBackend())
        deaf.start()
        assertEquals(DesktopVoiceRecordingStage.FAILED, deaf.stage)
        // The exact error text the recorder shows the user is compared.
        assertEquals("Микрофон недоступен: запись не началась", deaf.error)
        assertEquals(emptyList(), voiceFiles())
    }
}
