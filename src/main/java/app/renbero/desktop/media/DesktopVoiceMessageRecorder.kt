package app.renbero.desktop.media

import java.io.File
import java.util.Timer
import kotlin.concurrent.schedule

const val DESKTOP_MAX_VOICE_DURATION_MS = 60_000L
const val DESKTOP_MAX_VOICE_BYTES = 8L * 1024L * 1024L
/**
 * Matches only a bare file name: "voice-", exactly 36 hex digits or dashes, then ".wav".
 */
internal val VOICE_FILE = Regex("""voice-[0-9a-fA-F-]{36}\.wav""")

/**
 * Records one voice message at a time into [store] through [backend].
 *
 * IDLE → RECORDING ⇄ PAUSED → READY → HANDED_OFF; CANCELLED and FAILED delete the recording.
 * Recording stops by itself, as READY with [limitReached], after [maxDurationMs] of recorded time
 * (pauses excluded) or when the backend reports its own limit. A recording over
 * [DESKTOP_MAX_VOICE_BYTES] fails. [onChange] runs on the thread that changed the stage.
 */
class DesktopVoiceMessageRecorder(
    private val store: DesktopEphemeralVoiceStore,
    private val backend: DesktopVoiceCaptureBackend = JavaSoundVoiceCaptureBackend(),
    private val maxDurationMs: Long = DESKTOP_MAX_VOICE_DURATION_MS,
    private val onChange: (DesktopVoiceRecordingStage) -> Unit = {},
) {
    @Volatile var stage: DesktopVoiceRecordingStage = DesktopVoiceRecordingStage.IDLE
        private set
    @Volatile var error: String? = null
        private set
    @Volatile var limitReached: Boolean = false
        private set

    private var recording: File? = null
    private var recordedMs = 0L
    private var stretchStartedNs = 0L
    private var timer: Timer? = null
    // Set while the backend is being stopped outside the lock, so a late callback does nothing.
    private var finishing = false

    /** Recorded time so far, pauses excluded. */
    val elapsedMs: Long
        @Synchronized get() = recordedMs + if (stage == DesktopVoiceRecordingStage.RECORDING) stretchMs() else 0L

    @Synchronized
    fun start() {
        check(stage !in ACTIVE && stage != DesktopVoiceRecordingStage.READY) { "voice message is already recorded" }
        error = null
        limitReached = false
        recordedMs = 0L
        try {
            val file = store.createRecording()
            recording = file
            backend.start(file, onLimitReached = { finish(limit = true) }, onFailure = { failure(it) })
        } catch (cause: Exception) {
            backend.release()
            recording?.let(store::delete)
            recording = null
            moveTo(DesktopVoiceRecordingStage.FAILED, "Микрофон недоступен: запись не началась")
            return
        }
        stretchStartedNs = System.nanoTime()
        schedule(maxDurationMs)
        moveTo(DesktopVoiceRecordingStage.RECORDING)
    }

    @Synchronized
    fun pause() {
        check(stage == DesktopVoiceRecordingStage.RECORDING && !finishing) { "voice message is not recording" }
        backend.pause()
        recordedMs += stretchMs()
        timer?.cancel()
        moveTo(DesktopVoiceRecordingStage.PAUSED)
    }

    @Synchronized
    fun resume() {
        check(stage == DesktopVoiceRecordingStage.PAUSED && !finishing) { "voice message is not paused" }
        backend.resume()
        stretchStartedNs = System.nanoTime()
        schedule(maxDurationMs - recordedMs)
        moveTo(DesktopVoiceRecordingStage.RECORDING)
    }

    /** Ends the recording; returns the WAV file when it is READY, or null when it failed. */
    fun stop(): File? {
        check(stage in ACTIVE) { "voice message is not recording" }
        finish(limit = false)
        return synchronized(this) { recording.takeIf { stage == DesktopVoiceRecordingStage.READY } }
    }

    /**
     * Hands the READY recording to the sender, which must delete it, e.g. through
     * [DesktopEphemeralVoiceStore.consume].
     */
    @Synchronized
    fun handOff(): File {
        check(stage == DesktopVoiceRecordingStage.READY) { "voice message is not ready" }
        val file = checkNotNull(recording)
        recording = null
        moveTo(DesktopVoiceRecordingStage.HANDED_OFF)
        return file
    }

    /** Stops any capture and deletes the recording; does nothing once it was handed off. */
    fun cancel() {
        val file = synchronized(this) {
            if (stage !in ACTIVE && stage != DesktopVoiceRecordingStage.READY) return
            finishing = true
            timer?.cancel()
            recording.also { recording = null }
        }
        backend.release()
        file?.let(store::delete)
        synchronized(this) {
            finishing = false
            moveTo(DesktopVoiceRecordingStage.CANCELLED)
        }
    }

    private fun finish(limit: Boolean) {
        val file = synchronized(this) {
            if (stage !in ACTIVE || finishing) return
            finishing = true
            timer?.cancel()
            if (stage == DesktopVoiceRecordingStage.RECORDING) recordedMs += stretchMs()
            recording
        }
        // Stopping joins the capture thread, whose callbacks take this lock, so it runs outside.
        val stopFailure = runCatching { backend.stop() }.exceptionOrNull()
        synchronized(this) {
            finishing = false
            if (recording !== file || file == null) return
            when {
                stopFailure != null -> discard("Запись не остановлена: ${stopFailure.message}")
                file.length() > DESKTOP_MAX_VOICE_BYTES -> discard("Голосовое сообщение больше 8 МБ")
                else -> {
                    limitReached = limit
                    moveTo(DesktopVoiceRecordingStage.READY)
                }
            }
        }
    }

    private fun failure(cause: Throwable) {
        synchronized(this) {
            if (stage !in ACTIVE || finishing) return
            finishing = true
            timer?.cancel()
        }
        backend.release()
        synchronized(this) {
            finishing = false
            discard("Запись прервана: ${cause.message ?: "ошибка микрофона"}")
        }
    }

    private fun discard(reason: String) {
        recording?.let(store::delete)
        recording = null
        moveTo(DesktopVoiceRecordingStage.FAILED, reason)
    }

    private fun schedule(remainingMs: Long) {
        timer = Timer("renbero-desktop-voice-limit", true).apply {
            schedule(remainingMs.coerceAtLeast(0L)) { finish(limit = true) }
        }
    }

    private fun stretchMs(): Long = (System.nanoTime() - stretchStartedNs) / 1_000_000L

    private fun moveTo(next: DesktopVoiceRecordingStage, reason: String? = null) {
        stage = next
        if (reason != null) error = reason
        onChange(next)
    }

    private companion object {
        val ACTIVE = setOf(DesktopVoiceRecordingStage.RECORDING, DesktopVoiceRecordingStage.PAUSED)
    }
}
