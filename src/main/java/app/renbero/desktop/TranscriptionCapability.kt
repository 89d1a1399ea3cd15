package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.media.LocalTranscriptionCapability
import app.renbero.desktop.media.WhisperCliTranscriber

/**
 * Reads the delegate at call time, so a swapped transcriber is used.
 */
internal suspend fun transcriptionCapability(transcriberDelegate: MutableState<WhisperCliTranscriber>): LocalTranscriptionCapability =
    transcriberDelegate.value.capability()
