/*
 * Starts the desktop window and wires the app state to the sections. App creates the stores,
 * snapshot holders and empty AtomicReferences, then startJob fills them on an IO coroutine while
 * the sections read them, treating null as not ready. A scheduled-message poll, a profile refresh,
 * and a BLE courier sync driven by a settings flow run as effects beside that. Disposers tied to
 * DisposableEffect release the runtime and stores when App leaves composition. The navigation rail
 * picks which section renders in the scrolling column.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.NavigationRail
import androidx.compose.material.NavigationRailItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.ble.DesktopCourierBridge
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot
import app.renbero.desktop.chat.DesktopConversationArchiveStore
import app.renbero.desktop.chat.DesktopConversationDraftStore
import app.renbero.desktop.chat.DesktopConversationScheduleStore
import app.renbero.desktop.circle.DesktopCircleController
import app.renbero.desktop.circle.DesktopCircleSnapshot
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.desktop.media.DesktopEphemeralVoiceStore
import app.renbero.desktop.media.DesktopTranscriptVault
import app.renbero.desktop.media.WhisperCliTranscriber
import app.renbero.shared.media.TranscriptDocument

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closing the window exits the whole application.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "ChatOffline",
        state = rememberWindowState(width = 1100.dp, height = 760.dp),
    ) {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) { App() }
        }
    }
}

@Composable
internal fun App() {
    // The app opens on the chats section.
    val section = remember { mutableStateOf(Section.Chats) }
    // Settings start from the DesktopSettings defaults and live in this state; every section gets
    // the same holder.
    val settings = remember { mutableStateOf(DesktopSettings()) }
    val scope = rememberCoroutineScope()
    // Without the secret store the preparer still encrypts into the vault, but keeps no manifests.
    val preparer = remember {
        // If the default preparer fails to build, a preparer on the default vault is used instead,
        // so attachments still work.
        runCatching { DesktopFilePreparer.default() }.getOrElse { DesktopFilePreparer(DesktopFilePreparer.defaultVault()) }
    }
    // The runtime references stay null until startJob sets them; every caller reads them with
    // get() and skips the work while they are null.
    val lanRuntime = remember { AtomicReference<DesktopLanRuntime?>(null) }
    val circleController = remember { AtomicReference<DesktopCircleController?>(null) }
    val bleFileCoordinator = remember { AtomicReference<DesktopBleFileCoordinator?>(null) }
    val courierBridge = remember { AtomicReference<DesktopCourierBridge?>(null) }
    val bleTransport = remember { AtomicReference<DesktopBleNativeTransport?>(null) }
    // Snapshot holders start as defaults and are replaced by the background job; the sections
    // redraw from them.
    val lanSnapshot = remember { mutableStateOf(DesktopLanRuntimeSnapshot()) }
    val circleSnapshot = remember { mutableStateOf(DesktopCircleSnapshot()) }
    val bleFileSnapshot = remember { mutableStateOf(DesktopBleFileCoordinatorSnapshot()) }
    val courierBridgeSnapshot = remember { mutableStateOf(DesktopCourierBridgeSnapshot()) }
    val bleNativeSnapshot = remember { mutableStateOf(DesktopBleNativeSnapshot()) }
    // Transfers and per-peer attachment statuses are shared by the chat, voice and transfers
    // flows.
    val transfers = remember { mutableStateListOf<DesktopTransfer>() }
    val attachmentStatuses = remember { mutableStateMapOf<String, String>() }
    val selectedTransferPeer = remember { mutableStateOf("") }
    val voiceDialogPeer = remember { mutableStateOf("") }
    val voiceStore = remember { DesktopEphemeralVoiceStore.default() }
    val transcriber = remember { mutableStateOf(WhisperCliTranscriber.discover()) }
    val transcripts = remember { mutableStateListOf<TranscriptDocument>() }
    val transcriptionStatus = remember { mutableStateOf("") }
    // Each store is opened once. A failure is kept as a Result, which turns off only that feature.
    val draftStore = remember { runCatching { DesktopConversationDraftStore.default() } }
    val archiveStore = remember { runCatching { DesktopConversationArchiveStore.default() } }
    val scheduleStore = remember { runCatching { DesktopConversationScheduleStore.default() } }
    val transcriptVault = remember { runCatching { DesktopTranscriptVault.default() } }

    // Runs once for App's lifetime. The returned RuntimeDisposer gets the job and every runtime
    // reference, and is run when App leaves composition.
    DisposableEffect(Unit) {
        val job = scope.launch(Dispatchers.IO) {
            startJob(
                this, circleController, preparer, lanRuntime, circleSnapshot, settings, lanSnapshot,
                bleFileCoordinator, courierBridge, bleTransport, bleFileSnapshot, courierBridgeSnapshot,
                bleNativeSnapshot,
            )
            // The BLE transport then follows the courier switch of Settings.
            snapshotFlow { settings.value.bleCourierFiles }.collect {
                // snapshotFlow emits the current value first, so the transport is synced once
                // after startup as well. Changes made before the transport exists are skipped.
                bleTransport.get()?.let { transport -> syncCourierBle(transport, settings) }
            }
        }
        RuntimeDisposer(job, bleTransport, bleFileCoordinator, courierBridge, lanRuntime, circleController)
    }
    // One disposer per store, re-created only if the Result instance changes.
    DisposableEffect(draftStore) { ConversationDraftDisposer(draftStore) }
    DisposableEffect(archiveStore) { ConversationArchiveDisposer(archiveStore) }
    DisposableEffect(transcriptVault) { TranscriptVaultDisposer(transcriptVault) }
    // Restarts whenever either name changes, cancelling a refresh that is still running; any
    // errors are dropped.
    LaunchedEffect(settings.value.profileName, settings.value.deviceName) {
        withContext(Dispatchers.IO) { runCatching { refreshProfileJob(lanRuntime) } }
    }
    // Scheduled messages are sent once due and kept while the peer cannot take them.
    LaunchedEffect(Unit) {
        // Every five seconds, due messages are sent one by one. Only a send that returns true is
        // marked accepted, so the rest are retried on the next poll. The loop ends for good if the
        // schedule store failed to open.
        while (true) {
            delay(SCHEDULE_POLL_MS)
            val store = scheduleStore.getOrNull() ?: break
            withContext(Dispatchers.IO) {
                store.due(System.currentTimeMillis()).forEach { message ->
                    if (lanRuntime.get()?.sendText(message.peerIdHex, message.text) == true) {
                        store.markAccepted(message.messageIdHex)
                    }
                }
            }
        }
    }

    // The dialog is open while a peer id is set. BLE use depends on whether that peer is in the
    // trusted set of the BLE file endpoint.
    if (voiceDialogPeer.value.isNotEmpty()) VoiceMessageDialog(voiceDialogPeer, voiceStore) { file ->
        val peer = voiceDialogPeer.value
        // The clear recording is deleted by the voice store once the attachment is prepared.
        sendAttachment(
            lanRuntime, attachmentStatuses, scope, transfers, voiceStore, preparer,
            peer in bleFileSnapshot.value.transport.trustedPeerIds, settings, bleFileSnapshot, bleFileCoordinator,
            selectedTransferPeer, section, peer, file, deleteClearSource = true, displayLabel = "голосового сообщения",
        )
    }
    Row(Modifier.fillMaxSize()) {
        // One rail item per Section entry, in declaration order.
        NavigationRail {
            Section.entries.forEach { entry ->
                NavigationRailItem(
                    selected = section.value == entry,
                    onClick = { section.value = entry },
                    icon = { Icon(entry.icon, contentDescription = entry.title) },
                    label = { Text(entry.title) },
                )
            }
        }
        // The whole section column scrolls as one, so sections lay out their content without
        // scrolling of their own.
        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(section.value.title, style = MaterialTheme.typography.h5)
            when (section.value) {
                // The attach callback is built fresh on every click, so it reads the current BLE
                // trust for that peer.
                Section.Chats -> ChatsSection(
                    lanSnapshot.value, lanRuntime, draftStore, archiveStore, scheduleStore, attachmentStatuses,
                    attachFile = { peer ->
                        attachFileToPeer(
                            lanRuntime, attachmentStatuses, scope, transfers, voiceStore, preparer,
                            peer in bleFileSnapshot.value.transport.trustedPeerIds, settings, bleFileSnapshot,
                            bleFileCoordinator, selectedTransferPeer, section,
                        )(peer)
                    },
                    beginVoice = beginVoiceMessage(lanRuntime, attachmentStatuses, voiceDialogPeer),
                )
                Section.People -> PeopleSection(lanSnapshot.value, lanRuntime)
                // Only peers in the trusted set are offered to circles.
                Section.Circles -> CirclesSection(
                    circleSnapshot.value, circleController,
                    lanSnapshot.value.peers.filter { it.peerIdHex in lanSnapshot.value.trustedPeerIds },
                )
                Section.Transfers -> TransfersSection(
                    settings, lanSnapshot, bleFileSnapshot, lanRuntime, bleFileCoordinator, preparer, transfers,
                    selectedTransferPeer, scope,
                )
                Section.Transcription -> TranscriptionSection(transcriber, transcriptVault, transcripts, transcriptionStatus)
                Section.Devices -> DevicesSection(settings, bleNativeSnapshot, bleFileSnapshot, courierBridgeSnapshot)
                Section.Settings -> SettingsSection(settings)
            }
        }
    }
}

/**
 * The poll period for due scheduled messages.
 */
private const val SCHEDULE_POLL_MS = 5_000L

/**
 * Each control replaces the whole settings value with a copy; the profile-name and device-name
 * changes also restart the profile refresh effect in App.
 */
@Composable
internal fun SettingsSection(settings: MutableState<DesktopSettings>) {
    val value = settings.value
    OutlinedTextField(
        value = value.profileName,
        onValueChange = { settings.value = settings.value.copy(profileName = it) },
        label = { Text("Имя профиля") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = value.deviceName,
        onValueChange = { settings.value = settings.value.copy(deviceName = it) },
        label = { Text("Имя устройства") },
        modifier = Modifier.fillMaxWidth(),
    )
    SettingSwitch("Локальная сеть Wi-Fi", value.localWifi) { settings.value = settings.value.copy(localWifi = it) }
    SettingSwitch("Wi-Fi Direct", value.p2pWifi) { settings.value = settings.value.copy(p2pWifi = it) }
    SettingSwitch("BLE-курьер: файлы и текст", value.bleCourierFiles) { settings.value = settings.value.copy(bleCourierFiles = it) }
    SettingSwitch("Мобильная сеть: текст", value.cellularText) { settings.value = settings.value.copy(cellularText = it) }
    SettingSwitch("Мобильная сеть: файлы", value.cellularFiles) { settings.value = settings.value.copy(cellularFiles = it) }
    SettingSwitch("Почтовый ящик: текст и файлы", value.relayMailbox) { settings.value = settings.value.copy(relayMailbox = it) }
    // The policy is derived from the settings on each draw. Local Wi-Fi and Wi-Fi Direct appear in
    // both lists from the same flags, and a list with nothing allowed is shown as empty.
    val policy = value.policy()
    Text("Профиль: ${value.profileName} · ${value.deviceName}")
    Text(
        "Разрешено — текст: " + listOfNotNull(
            "Wi-Fi".takeIf { policy.localWifi },
            "Wi-Fi Direct".takeIf { policy.wifiP2p },
            "интернет".takeIf { policy.internetText },
            "ящик".takeIf { policy.mailboxText },
            "курьер".takeIf { policy.courierText },
        ).joinToString() + "; файлы: " + listOfNotNull(
            "Wi-Fi".takeIf { policy.localWifi },
            "Wi-Fi Direct".takeIf { policy.wifiP2p },
            "интернет".takeIf { policy.internetFiles },
            "ящик".takeIf { policy.mailboxFiles },
            "курьер".takeIf { policy.courierFiles },
        ).joinToString()
    )
    // Update controls sit at the end of the settings.
    UpdateControls()
}

/**
 * A switch followed by its label on one row; the row itself does not react to clicks.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}
