/*
 * Drives local speech-to-text from the UI. The transcriber's capability is probed whenever the
 * transcriber state changes. Stored transcripts load from the vault once per vault Result. The
 * user can install or delete a model, pick a speech language and transcribe a chosen file.
 * Transcriber and status are MutableState owned by the caller, so installModel and deleteModel can
 * replace the transcriber, which reruns the probe. Transcripts sit in a caller-owned
 * SnapshotStateList that runTranscription and deleteTranscript are handed, and this function only
 * lists them.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.desktop.media.LocalTranscriptionCapability
import app.renbero.desktop.media.WhisperCliTranscriber
import app.renbero.shared.media.MediaKind
import app.renbero.shared.media.TranscriptDocument

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.swing.JFileChooser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Transcription section: the local engine's capability, model install and removal, transcribing
 * a chosen media file, and the transcripts stored in the encrypted vault.
 */
@Composable
internal fun TranscriptionSection(
    transcriber: MutableState<WhisperCliTranscriber>,
    transcriptVault: Result<DesktopTranscriptVault>,
    transcripts: SnapshotStateList<TranscriptDocument>,
    transcriptionStatus: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    val capability = remember { mutableStateOf<LocalTranscriptionCapability?>(null) }
    // The default speech language follows the JVM locale: an English locale gives en-US, any other
    // gives ru-RU.
    val language = remember { mutableStateOf(if (Locale.getDefault().language == "en") "en-US" else "ru-RU") }
    // The first capability check may hash the model, so it runs off the UI thread.
    LaunchedEffect(transcriber.value) {
        // Keyed on the transcriber value, so replacing it after install or delete reruns the
        // check; until it finishes, capability is null and the pending text shows.
        capability.value = withContext(Dispatchers.IO) { transcriptionCapability(transcriber) }
    }
    LaunchedEffect(transcriptVault) {
        // Without a vault nothing is loaded here; the vault's error is shown further down.
        val vault = transcriptVault.getOrNull() ?: return@LaunchedEffect
        val stored = runCatching { withContext(Dispatchers.IO) { loadAllTranscripts(vault) } }
        // The list is cleared before refilling, so a reload does not duplicate entries; a read
        // failure leaves the list as it was and reports through the shared status.
        stored.onSuccess { transcripts.clear(); transcripts.addAll(it) }
            .onFailure { transcriptionStatus.value = "Хранилище транскрипций не прочитано: ${it.message}" }
    }

    val current = capability.value
    Text(current?.reason ?: "Проверка локального движка…")
    if (current != null) {
        Text("Состояние: ${current.status} · ${current.engine}", style = MaterialTheme.typography.caption)
        Text("whisper-cli: ${current.binary ?: "—"}", style = MaterialTheme.typography.caption)
        Text(
            "Модель: ${current.model ?: "—"}" + (current.modelSha256?.let { " · SHA-256 ${it.take(16)}…" } ?: ""),
            style = MaterialTheme.typography.caption,
        )
        Text(
            "ffmpeg: " + if (current.ffmpegAvailable) "найден, видео и другие форматы доступны" else "не найден, только WAV, MP3, FLAC, OGG",
            style = MaterialTheme.typography.caption,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Install needs a located whisper-cli binary; without one, or when the chooser is
        // cancelled, the click does nothing.
        OutlinedButton(onClick = {
            val binary = current?.binary?.toFile() ?: return@OutlinedButton
            val model = chooseFile("Файл Whisper-модели") ?: return@OutlinedButton
            scope.launch { installModel(transcriptionStatus, binary, model, transcriber) }
        }) { Text("Установить модель…") }
        OutlinedButton(onClick = { scope.launch { deleteModel(transcriptionStatus, transcriber) } }) {
            Text("Удалить модель")
        }
    }
    // A missing or empty language set falls back to ru-RU and en-US, and the options are listed
    // sorted, so with that fallback en-US comes first.
    val languages = current?.supportedLanguageTags?.takeIf { it.isNotEmpty() } ?: setOf("ru-RU", "en-US")
    // An English-only model leaves no choice but en-US, whatever was picked before.
    if (language.value !in languages) language.value = languages.sorted().first()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Язык речи:")
        languages.sorted().forEach { tag ->
            RadioButton(selected = language.value == tag, onClick = { language.value = tag })
            Text(tag)
        }
    }
    val vault = transcriptVault.getOrNull()
    // Enabled only when the engine reports itself available and the vault opened.
    Button(
        enabled = current?.available == true && vault != null,
        onClick = {
            val target = vault ?: return@Button
            val media = chooseFile("Аудио или видео для транскрипции") ?: return@Button
            val kind = if (media.extension.lowercase(Locale.ROOT) in VIDEO_EXTENSIONS) MediaKind.VIDEO else MediaKind.AUDIO
            scope.launch {
                // Language and transcriber are read when the job is launched, so later changes do
                // not affect it.
                runTranscription(transcripts, transcriptionStatus, media, kind, target, language.value, transcriber.value)
            }
        },
    ) { Text("Транскрибировать файл…") }
    transcriptVault.exceptionOrNull()?.let { Text("Хранилище транскрипций недоступно: ${it.message}") }
    if (transcriptionStatus.value.isNotEmpty()) Text(transcriptionStatus.value)

    Text("Сохранённые транскрипции: ${transcripts.size}", style = MaterialTheme.typography.subtitle1)
    // Dates always use the day.month.year pattern with the ru-RU locale, whatever the default
    // locale; the formatter is remembered, so it is built once.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU")) }
    transcripts.forEach { document ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "${dateFormat.format(Date(document.createdAtEpochMs))} · ${document.languageTag} · " +
                        "${document.engineId} · фрагментов: ${document.segments.size}",
                    style = MaterialTheme.typography.caption,
                )
                Text(document.text)
                // Deletion receives the vault Result and the shared list; the card disappears only
                // when that list changes.
                OutlinedButton(onClick = { scope.launch { deleteTranscript(transcriptVault, document, transcripts) } }) {
                    Text("Удалить")
                }
            }
        }
    }
}

/**
 * Extensions that mark a chosen file as video; all others are sent as audio.
 */
private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "mov", "webm", "avi")

/** A modal open dialog on the UI thread; null when the user cancels. */
private fun chooseFile(title: String): File? {
    // With a null parent the dialog has no owner window and blocks the calling thread until
    // closed.
    val chooser = JFileChooser().apply { dialogTitle = title }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
