/*
 * Builds the transfer screen from the LAN and BLE snapshots plus the caller's transfer list. The
 * route for each peer comes from the settings policy, given whether that peer is reachable on each
 * transport. Sending adds a row and hands the file to offerFile on IO. Outgoing rows get progress
 * from two sources: offerFile posts replacements on the Swing thread while encrypting, and
 * follow() matches sender progress by file id once the row holds its prepared file. Incoming
 * actions use the LAN runtime or BLE coordinator from the AtomicReferences at click time. The
 * received list is reread whenever either transport's completed-incoming value changes, and export
 * decrypts a verified file to a chosen path.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.file.DesktopFileCrypto
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferProgress
import app.renbero.desktop.file.DesktopTransferDirection
import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.desktop.file.key
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.shared.routing.RouteDecision
import app.renbero.shared.routing.RouteTransport

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Transfers section: offering a chosen file to a peer over the transport the settings pick,
 * the outgoing transfers (restored ones included), incoming offers over LAN and BLE with accept,
 * pause and resume, and the received files, which open from the vault.
 */
@Composable
internal fun TransfersSection(
    settings: MutableState<DesktopSettings>,
    lanSnapshot: MutableState<DesktopLanRuntimeSnapshot>,
    bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    preparer: DesktopFilePreparer,
    transfers: SnapshotStateList<DesktopTransfer>,
    selectedTransferPeer: MutableState<String>,
    scope: CoroutineScope,
) {
    val lan = lanSnapshot.value
    val ble = bleFileSnapshot.value
    val chosenFile = remember { mutableStateOf<File?>(null) }
    val message = remember { mutableStateOf("") }
    // A peer is LAN-reachable only if its snapshot entry is both connected and authenticated, and
    // BLE-reachable if it is in the BLE trusted set; the policy then picks the transport, and a
    // null transport means no channel is allowed.
    fun decisionFor(peer: String): RouteDecision = settings.value.policy().routeFile(
        lanReachable = lan.peers.any { it.peerIdHex == peer && it.connected && it.authenticated },
        bleReachable = peer in ble.transport.trustedPeerIds,
    )

    // Outgoing files that were prepared before a restart and never confirmed are listed once.
    LaunchedEffect(preparer) {
        // Any failure reading the store counts as no restored files, so the section still renders.
        val restored = withContext(Dispatchers.IO) { runCatching { restoredPreparedFiles(preparer) }.getOrDefault(emptyList()) }
        // Rows already holding the same file id are skipped, so a rerun does not add duplicates.
        restored.filter { file -> transfers.none { it.prepared?.fileId == file.fileId } }.forEach { file ->
            transfers += DesktopTransfer(
                displayName = file.displayName,
                byteCount = file.byteCount,
                decision = file.boundPeerIdHex?.let(::decisionFor) ?: RouteDecision(null),
                status = "Восстановлено после перезапуска · ожидает получателя ${file.boundPeerIdHex?.take(8) ?: "—"}",
                prepared = file,
            )
        }
    }
    // Sender progress from either transport moves the row of the same file.
    LaunchedEffect(lan.lastProgress) { lan.lastProgress?.takeUnless { it.incoming }?.let { follow(transfers, it.fileIdHex, it.storedChunks, it.chunkCount) } }
    // Both effects rerun only when the progress value changes; incoming progress is ignored here
    // because these rows track sent chunks.
    LaunchedEffect(ble.progress) { ble.progress?.takeUnless(DesktopFileTransferProgress::incoming)?.let { follow(transfers, it.fileIdHex, it.storedChunks, it.chunkCount) } }

    Text("Отправить файл", style = MaterialTheme.typography.h6)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { pickFile("Файл для отправки")?.let { chosenFile.value = it } }) { Text("Выбрать файл") }
        // The size is read from disk with File.length on each composition.
        Text(chosenFile.value?.let { "${it.name} · ${it.length()} байт" } ?: "Файл не выбран")
    }
    // Listed peers are LAN peers that are authenticated or trusted, then BLE-trusted ids absent
    // from the LAN list. For example, with BLE trusted {a, b} and LAN listing an authenticated a,
    // a shows under its display name and b as "BLE" plus its first 8 characters.
    val peers = lan.peers.filter { it.authenticated || it.peerIdHex in lan.trustedPeerIds }.map { it.peerIdHex to it.displayName } +
        (ble.transport.trustedPeerIds - lan.peers.map { it.peerIdHex }.toSet()).map { it to "BLE ${it.take(8)}" }
    if (peers.isEmpty()) Text("Нет подтверждённых устройств: сверьте SAS в разделе «Люди» или включите BLE.")
    peers.forEach { (peerId, name) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selectedTransferPeer.value == peerId, onClick = { selectedTransferPeer.value = peerId })
            // The route label is recomputed on every composition, so it follows connection
            // changes.
            Text("$name · ${peerId.take(8)} · ${decisionFor(peerId).label}")
        }
    }
    // The decision is computed again at click time; if it has no transport, the file stays
    // selected and only the message is set.
    Button(
        enabled = chosenFile.value != null && selectedTransferPeer.value.isNotBlank(),
        onClick = {
            val file = chosenFile.value ?: return@Button
            val peer = selectedTransferPeer.value
            val decision = decisionFor(peer)
            if (decision.transport == null) {
                message.value = "Настройки не разрешают ни один канал до этого устройства"
                return@Button
            }
            val transfer = DesktopTransfer(displayName = file.name, byteCount = file.length(), decision = decision)
            transfers += transfer
            chosenFile.value = null
            message.value = ""
            scope.launch(Dispatchers.IO) { offerFile(file, peer, transfer, preparer, lanRuntime, bleFileCoordinator, transfers) }
        },
    ) { Text("Отправить") }
    if (message.value.isNotEmpty()) Text(message.value)

    Text("Исходящие", style = MaterialTheme.typography.h6)
    if (transfers.isEmpty()) Text("Исходящих передач нет.")
    transfers.forEach { transfer ->
        TransferCard(transfer.displayName, transfer.byteCount, transfer.progress, "${transfer.decision.label} · ${transfer.status}")
    }

    Text("Входящие", style = MaterialTheme.typography.h6)
    if (lan.incoming.isEmpty() && ble.incoming.isEmpty()) Text("Входящих предложений нет.")
    lan.incoming.forEach { offer ->
        val runtime = { lanRuntime.get() }
        TransferCard(offer.displayName, offer.byteCount, fraction(offer.storedChunks, offer.chunkCount), "LAN · " + incomingStatus(offer.accepted, offer.paused)) {
            IncomingButtons(
                accepted = offer.accepted,
                paused = offer.paused,
                accept = { scope.launch(Dispatchers.IO) { runtime()?.accept(offer.fileIdHex) } },
                pause = { scope.launch(Dispatchers.IO) { runtime()?.pauseIncoming(offer.fileIdHex) } },
                resume = { scope.launch(Dispatchers.IO) { runtime()?.resumeIncoming(offer.fileIdHex) } },
            )
        }
    }
    ble.incoming.forEach { offer ->
        TransferCard(offer.displayName, offer.byteCount, fraction(offer.storedChunks, offer.chunkCount), "BLE · " + incomingStatus(offer.accepted, offer.paused)) {
            // BLE actions need the peer id as well as the file id, unlike the LAN calls, which
            // take only the file id.
            IncomingButtons(
                accepted = offer.accepted,
                paused = offer.paused,
                accept = { scope.launch(Dispatchers.IO) { acceptFileJob(bleFileCoordinator, offer.peerIdHex, offer.fileIdHex) } },
                pause = { scope.launch(Dispatchers.IO) { pauseFileJob(bleFileCoordinator, offer.peerIdHex, offer.fileIdHex) } },
                resume = { scope.launch(Dispatchers.IO) { resumeFileJob(bleFileCoordinator, offer.peerIdHex, offer.fileIdHex) } },
            )
        }
    }

    Text("Полученные", style = MaterialTheme.typography.h6)
    // produceState reruns when the preparer or either completed-incoming value changes; before the
    // first read finishes, and after a failed read, the list is empty.
    val received by produceState(emptyList<PreparedDesktopFile>(), preparer, lan.completedIncoming, ble.completedIncoming) {
        value = withContext(Dispatchers.IO) { runCatching { receivedFiles(preparer) }.getOrDefault(emptyList()) }
    }
    if (received.isEmpty()) Text("Полученных файлов нет.")
    received.forEach { file ->
        TransferCard(file.displayName, file.byteCount, 1f, "Проверен и хранится зашифрованным") {
            OutlinedButton(onClick = {
                val target = pickSaveFile(file.displayName) ?: return@OutlinedButton
                scope.launch(Dispatchers.IO) {
                    // An exception during export counts as not saved. Opening is tried only after
                    // a successful save and where the desktop supports OPEN, and an open failure
                    // is ignored.
                    val saved = runCatching { exportReceivedFile(preparer, file, target) }.getOrDefault(false)
                    if (saved && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                        runCatching { Desktop.getDesktop().open(target) }
                    }
                    // The message state is set back on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        message.value = if (saved) "Файл «${file.displayName}» сохранён: ${target.path}"
                        else "Файл «${file.displayName}» не прошёл проверку и не сохранён"
                    }
                }
            }) { Text("Сохранить и открыть") }
        }
    }
}

@Composable
private fun TransferCard(name: String, byteCount: Long, progress: Float, status: String, actions: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("$name · $byteCount байт")
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            Text("${formatPercent(progress)} · $status")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

@Composable
private fun IncomingButtons(accepted: Boolean, paused: Boolean, accept: () -> Unit, pause: () -> Unit, resume: () -> Unit) {
    if (!accepted) Button(onClick = accept) { Text("Принять") }
    if (paused) OutlinedButton(onClick = resume) { Text("Продолжить") }
    else if (accepted) OutlinedButton(onClick = pause) { Text("Пауза") }
}

/**
 * Paused is checked first, so a paused, accepted offer reads as paused.
 */
private fun incomingStatus(accepted: Boolean, paused: Boolean): String = when {
    paused -> "приостановлено"
    accepted -> "получение"
    else -> "ожидает подтверждения"
}

/**
 * Zero chunks give 0 instead of a division by zero; 3 of 12 gives 0.25.
 */
private fun fraction(stored: Int, count: Int): Float = if (count == 0) 0f else stored.toFloat() / count

private fun follow(transfers: SnapshotStateList<DesktopTransfer>, fileIdHex: String, stored: Int, count: Int) {
    // Only the row whose prepared file id key matches is updated; rows still encrypting have no
    // prepared file and are skipped.
    val row = transfers.firstOrNull { it.prepared?.fileId?.key() == fileIdHex } ?: return
    transfers.replace(row.id) {
        it.copy(
            progress = fraction(stored, count),
            status = if (stored == count) "Все части отправлены" else "Отправлено частей: $stored из $count",
        )
    }
}

/**
 * Encrypts [file] into the vault and offers it to [peer] over the transport of the transfer's
 * decision; the row's progress and status follow on the Swing thread.
 */
private suspend fun offerFile(
    file: File,
    peer: String,
    transfer: DesktopTransfer,
    preparer: DesktopFilePreparer,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    transfers: SnapshotStateList<DesktopTransfer>,
) {
    // Every change is posted to the Swing thread and applied by the row id captured at creation,
    // so updates from this IO coroutine reach the list in order on one thread.
    fun post(change: (DesktopTransfer) -> DesktopTransfer) = SwingUtilities.invokeLater { transfers.replace(transfer.id, change) }
    val prepared = try {
        preparer.prepare(file) { done, total ->
            val percent = if (total == 0L) 1f else done.toFloat() / total
            post { it.copy(progress = percent, status = "Шифрование ${formatPercent(percent)}") }
        }
    } catch (error: Exception) {
        // A preparation failure ends the job with only a status; no transport is tried.
        post { it.copy(status = "Файл не подготовлен: ${error.message}") }
        return
    }
    // Progress resets to 0 so the bar can then follow sent chunks through follow().
    post { it.copy(prepared = prepared, progress = 0f, status = "Зашифровано, предложение отправляется") }
    runCatching {
        // The transport is taken from the decision stored when the row was created, not
        // recomputed.
        when (transfer.decision.transport) {
            RouteTransport.LOCAL_WIFI -> {
                offerToPeerJob(lanRuntime, peer, prepared)
                post { it.copy(status = "Предложение отправлено по LAN") }
            }
            // BLE gets the row id and list, so it reports its own status instead of a post here.
            RouteTransport.BLE_COURIER -> offerBleJob(bleFileCoordinator, peer, prepared, transfer.id, transfers)
            // Without a live link the file waits, encrypted, for the peer's next authenticated connection.
            RouteTransport.MAILBOX, null -> {
                // A missing runtime and a false return both show the file as not queued.
                val queued = lanRuntime.get()?.queueOutgoingForPeer(peer, prepared) == true
                post { it.copy(status = if (queued) "Ожидает подключения получателя" else "Файл не поставлен в очередь") }
            }
        }
    }.onFailure { error -> post { it.copy(status = "Передача не началась: ${error.message}") } }
}

/** Incoming files whose every chunk is in the vault. */
private fun receivedFiles(preparer: DesktopFilePreparer): List<PreparedDesktopFile> =
    preparer.restorePrepared().filter {
        // An incoming file counts as received once its present chunk indices number chunkCount;
        // outgoing entries are always excluded.
        it.direction == DesktopTransferDirection.INCOMING && preparer.presentIndices(it).size == it.chunkCount
    }

/**
 * Writes the clear content of a received file from the vault to [target], chunk by chunk, after the
 * whole file was checked against its SHA-256; false leaves [target] untouched.
 */
internal fun exportReceivedFile(preparer: DesktopFilePreparer, prepared: PreparedDesktopFile, target: File): Boolean {
    // Verification runs before the target is opened, so a failed check creates no file.
    if (!preparer.verifyComplete(prepared)) return false
    // The stream creates or truncates the target, and use closes it even when a chunk fails.
    target.outputStream().use { output ->
        for (index in 0 until prepared.chunkCount) {
            val sealed = requireNotNull(preparer.readSealed(prepared, index)) { "chunk $index left the vault" }
            // Each chunk is opened with the content key, file id, its index and the whole-file
            // hash.
            val clear = DesktopFileCrypto.open(prepared.contentKey, prepared.fileId, index, prepared.contentSha256, sealed)
            try {
                output.write(clear)
            } finally {
                // The plaintext buffer is zeroed after writing, even if the write throws.
                clear.fill(0)
            }
        }
    }
    return true
}

/** A modal open dialog on the UI thread; null when the user cancels. */
internal fun pickFile(title: String): File? {
    // Making a LOAD dialog visible blocks until it closes; a null file means the user cancelled.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply { isVisible = true }
    return dialog.file?.let { File(dialog.directory, it) }
}

private fun pickSaveFile(name: String): File? {
    // The save dialog is prefilled with the received file's name and returns null on cancel.
    val dialog = FileDialog(null as Frame?, "Сохранить полученный файл", FileDialog.SAVE).apply {
        file = name
        isVisible = true
    }
    return dialog.file?.let { File(dialog.directory, it) }
}
