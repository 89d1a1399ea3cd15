package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.media.LocalTranscriptionCapability
import app.renbero.desktop.media.WhisperCliTranscriber

/**
 * Reads the state at call time, so a swapped transcriber is used.
 */
internal suspend fun transcriptionCapability(transcriber: MutableState<WhisperCliTranscriber>): LocalTranscriptionCapability =
    transcriber.value.capability()
