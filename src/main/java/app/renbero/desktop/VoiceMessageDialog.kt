/*
 * Shows a modal window that records one voice message for the peer held in the shared state, then
 * sends or discards it. A recorder, its stage and its elapsed time are created fresh for each
 * peer. The recorder reports its stage through a callback, and a polling effect copies its elapsed
 * time into Compose state. The buttons offered follow the current stage, and every way out of the
 * window except a successful send cancels the recorder.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

import app.renbero.desktop.media.DESKTOP_MAX_VOICE_DURATION_MS
import app.renbero.desktop.media.DesktopEphemeralVoiceStore
import app.renbero.desktop.media.DesktopVoiceMessageRecorder
import app.renbero.desktop.media.DesktopVoiceRecordingStage
import app.renbero.desktop.media.JavaSoundVoiceCaptureBackend

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The voice dialog for the peer in [voiceDialogPeer]: records one message through the microphone
 * into [voiceStore], and on «Отправить» hands the recording to [send], which must delete it.
 * Closing the dialog, or leaving it any other way before sending, deletes the recording.
 */
@Composable
internal fun VoiceMessageDialog(
    voiceDialogPeer: MutableState<String>,
    voiceStore: DesktopEphemeralVoiceStore,
    send: (File) -> Unit,
) {
    val peer = voiceDialogPeer.value
    val scope = rememberCoroutineScope()
    // Keyed on the peer, so opening the dialog for another peer starts again from IDLE, zero time
    // and a new recorder.
    val stage = remember(peer) { mutableStateOf(DesktopVoiceRecordingStage.IDLE) }
    val elapsedMs = remember(peer) { mutableStateOf(0L) }
    // The stage callback is the only writer of the stage state, and that state decides which
    // buttons are shown.
    val recorder = remember(peer) { DesktopVoiceMessageRecorder(voiceStore, JavaSoundVoiceCaptureBackend()) { stage.value = it } }
    // Runs when the peer changes or the dialog leaves composition, so the old recorder is
    // cancelled even when Отмена was never pressed.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    // The recorder's elapsed time is a plain property, not Compose state, so it is sampled every
    // ELAPSED_POLL_MS until the effect is cancelled with its recorder.
    LaunchedEffect(recorder) {
        while (true) {
            elapsedMs.value = recorder.elapsedMs
            delay(ELAPSED_POLL_MS)
        }
    }
    // Cancel comes first, then the peer is cleared; clearing it rekeys the remembered recorder, so
    // the disposal effect cancels this recorder once more.
    fun close() {
        recorder.cancel()
        voiceDialogPeer.value = ""
    }
    // A button may race the time limit, which ends the recording on its own thread; the recorder
    // then refuses the step and its stage shows what happened.
    fun act(step: () -> Unit) {
        // Exceptions are swallowed, so a refused step leaves the dialog open and only the stage
        // callback changes what is shown.
        runCatching(step)
    }

    DialogWindow(
        onCloseRequest = ::close,
        title = "Голосовое сообщение",
        state = rememberDialogState(width = 460.dp, height = 300.dp),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Получатель: ${peer.take(8)}", style = MaterialTheme.typography.subtitle1)
                val current = stage.value
                Text("${formatVoiceTime(elapsedMs.value)} / ${formatVoiceTime(DESKTOP_MAX_VOICE_DURATION_MS)} · ${stageLabel(current, recorder.limitReached)}")
                recorder.error?.takeIf { current == DesktopVoiceRecordingStage.FAILED }?.let { Text(it, color = MaterialTheme.colors.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (current) {
                        DesktopVoiceRecordingStage.RECORDING -> {
                            OutlinedButton(onClick = { act(recorder::pause) }) { Text("Пауза") }
                            // Stop runs on the IO dispatcher rather than the UI thread, and its
                            // outcome reaches the screen only through the stage callback.
                            Button(onClick = { scope.launch(Dispatchers.IO) { act { recorder.stop() } } }) { Text("Остановить") }
                        }
                        DesktopVoiceRecordingStage.PAUSED -> {
                            OutlinedButton(onClick = { act(recorder::resume) }) { Text("Продолжить") }
                            Button(onClick = { scope.launch(Dispatchers.IO) { act { recorder.stop() } } }) { Text("Остановить") }
                        }
                        // The peer is cleared only after send returns, so if handOff or send
                        // throws, act swallows it and the dialog stays open.
                        DesktopVoiceRecordingStage.READY -> Button(onClick = {
                            act {
                                send(recorder.handOff())
                                voiceDialogPeer.value = ""
                            }
                        }) { Text("Отправить") }
                        else -> Button(onClick = { act(recorder::start) }) { Text("Записать") }
                    }
                    OutlinedButton(onClick = ::close) { Text("Отмена") }
                }
            }
        }
    }
}

private const val ELAPSED_POLL_MS = 200L

/**
 * Minutes are not wrapped at an hour: 125 000 ms gives 02:05 and 3 600 000 ms gives 60:00.
 */
private fun formatVoiceTime(ms: Long): String = "%02d:%02d".format(ms / 60_000L, ms / 1_000L % 60L)

/**
 * READY gets an extra note when the recorder reports limitReached at recomposition.
 */
private fun stageLabel(stage: DesktopVoiceRecordingStage, limitReached: Boolean): String = when (stage) {
    DesktopVoiceRecordingStage.IDLE -> "готово к записи"
    DesktopVoiceRecordingStage.RECORDING -> "идёт запись"
    DesktopVoiceRecordingStage.PAUSED -> "пауза"
    DesktopVoiceRecordingStage.READY -> if (limitReached) "запись готова · достигнут предел длительности" else "запись готова"
    DesktopVoiceRecordingStage.HANDED_OFF -> "отправлено"
    DesktopVoiceRecordingStage.CANCELLED -> "запись удалена"
    DesktopVoiceRecordingStage.FAILED -> "ошибка"
}
