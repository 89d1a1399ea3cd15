/*
 * Imports a binary and model pair on the IO dispatcher, shows progress callbacks as percent status
 * updates, then stores the returned transcriber. The status text moves from a checking message to
 * percent updates, and ends with a saved or a failure message. On any exception the held
 * transcriber is left unchanged.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.media.WhisperCliTranscriber

import java.io.File

import javax.swing.SwingUtilities

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installModel(
    transcriptionStatus: MutableState<String>,
    binary: File,
    model: File,
    transcriber: MutableState<WhisperCliTranscriber>,
) {
    transcriptionStatus.value = "Проверка размера и SHA-256 локальной модели…"
    try {
        val loaded =
            withContext(Dispatchers.IO) {
                // A total of zero counts as complete (1.0), which avoids dividing by zero. For
                // example, 50 of 200 gives 0.25, shown as "25 %".
                WhisperCliTranscriber.configureAndRemember(
                    binary.toPath(),
                    model.toPath(),
                ) { completed, total ->
                    val progress = if (total == 0L) 1.0f else completed.toFloat() / total
                    // Progress arrives on the IO thread; status updates go through the UI thread
                    SwingUtilities.invokeLater {
                        transcriptionStatus.value =
                            "Импорт модели ${formatPercent(progress)} · SHA-256 вычисляется локально"
                    }
                }
            }
        // Assigned only after configureAndRemember returns normally, back in the caller's
        // coroutine context.
        transcriber.value = loaded
        transcriptionStatus.value = "Модель сохранена; запуск разрешится после проверки"
    } catch (failure: Exception) {
        transcriptionStatus.value =
            "Модель не сохранена: ${failure.message ?: "проверка не пройдена"}"
    }
}

/** A 0..1 fraction as a whole percent, e.g. 0.25 gives "25 %". */
internal fun formatPercent(progress: Float): String = "${(progress.coerceIn(0f, 1f) * 100).roundToInt()} %"
