/*
 * Shows the update workflow's latest snapshot and offers check, download and open steps, each run
 * as one IO coroutine. The workflow is built once per composition and reports through a callback
 * that writes the snapshot into Compose state. If building it throws, the failure is kept as a
 * Result and shown instead of the status. A busy flag holds all three buttons disabled while any
 * step runs, so steps cannot overlap from this UI.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.renbero.desktop.update.DesktopUpdateSnapshot
import app.renbero.desktop.update.DesktopUpdateStage
import app.renbero.desktop.update.DesktopUpdateWorkflow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Update state and actions of the Settings section, driven by the signed update workflow. */
@Composable
internal fun UpdateControls() {
    var snapshot by remember { mutableStateOf<DesktopUpdateSnapshot?>(null) }
    var busy by remember { mutableStateOf(false) }
    // runCatching keeps a construction failure as a Result, so the section still renders; the job
    // helpers receive this Result rather than the workflow itself.
    val updateWorkflow = remember { runCatching { DesktopUpdateWorkflow.default(onSnapshot = { snapshot = it }) } }
    val scope = rememberCoroutineScope()
    // busy is raised before the launch and cleared when the job ends, whether it returned or
    // threw.
    fun run(job: suspend () -> Unit) {
        busy = true
        scope.launch(Dispatchers.IO) {
            // The workflow reports its own failures through the snapshot.
            runCatching { job() }
            busy = false
        }
    }

    Text("Обновления", style = MaterialTheme.typography.h6)
    updateWorkflow.exceptionOrNull()?.let { failure ->
        Text("Обновления недоступны: ${failure.message ?: failure::class.java.simpleName}")
    }
    snapshot?.let { current ->
        Text("Состояние: ${stageLabel(current.stage)}" + (current.version?.let { " · версия $it" } ?: ""))
        Text(current.message)
    }
    // Each step returns without effect when the workflow has nothing for it yet.
    val enabled = !busy && snapshot != null && snapshot?.stage != DesktopUpdateStage.UNAVAILABLE
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { run { checkUpdateJob(updateWorkflow) } }, enabled = enabled) { Text("Проверить обновления") }
        Button(onClick = { run { downloadUpdateJob(updateWorkflow) } }, enabled = enabled) { Text("Скачать и проверить") }
        Button(onClick = { run { openVerifiedInstaller(updateWorkflow) } }, enabled = enabled) { Text("Открыть установщик") }
    }
}

/**
 * The when covers every stage with no else branch, so a new stage must be given a label here
 * before this compiles.
 */
private fun stageLabel(stage: DesktopUpdateStage) = when (stage) {
    DesktopUpdateStage.UNAVAILABLE -> "недоступно"
    DesktopUpdateStage.IDLE -> "готово к проверке"
    DesktopUpdateStage.CHECKING -> "проверка"
    DesktopUpdateStage.AVAILABLE -> "доступно обновление"
    DesktopUpdateStage.DOWNLOADING -> "загрузка"
    DesktopUpdateStage.READY_TO_OPEN -> "готово к установке"
    DesktopUpdateStage.OPENED -> "установщик открыт"
    DesktopUpdateStage.FAILED -> "ошибка"
}
