/*
 * Deletes the verified local transcription model on the IO dispatcher, then rediscovers the
 * transcriber and reports the outcome through the shared status text. An exception from deletion
 * or discovery becomes a failure message, and the held transcriber stays as it was.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.media.WhisperCliTranscriber

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteModel(
    transcriptionStatus: MutableState<String>,
    transcriber: MutableState<WhisperCliTranscriber>,
) {
    transcriptionStatus.value = "Проверка SHA-256 перед удалением…"
    try {
        val deleted =
            withContext(Dispatchers.IO) {
                transcriber.value.deleteVerifiedModel()
            }
        // This runs only after deletion returned without throwing, so the held transcriber is the
        // result of a discovery made after the deletion.
        transcriber.value = WhisperCliTranscriber.discover()
        transcriptionStatus.value =
            if (deleted) {
                "Подтверждённая локальная модель удалена; облачный fallback не включён"
            } else {
                "Файл модели уже отсутствовал; сохранённая привязка удалена"
            }
    } catch (failure: Exception) {
        transcriptionStatus.value =
            "Модель не удалена: ${failure.message ?: "проверка не пройдена"}"
    }
}
