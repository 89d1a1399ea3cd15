/*
 * Shows the conversations with confirmed peers and the open one, with its message actions, draft,
 * search, schedule and export. ChatsSection builds the list from the LAN snapshot, splits it by
 * archive state and sorts it so the newest activity comes first. Choosing a peer renders
 * Conversation, whose state is remembered per peer and so starts fresh when another peer is
 * picked. Sends and message actions go to the runtime in the shared reference on IO coroutines.
 * Drafts, archive and schedule go through stores wrapped in Result, so a store that failed to open
 * only turns its own feature off.
 */
package app.renbero.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.renbero.desktop.chat.DesktopChatMessage
import app.renbero.desktop.chat.DesktopConversationArchiveStore
import app.renbero.desktop.chat.DesktopConversationDraftStore
import app.renbero.desktop.chat.DesktopConversationExportFormatter
import app.renbero.desktop.chat.DesktopConversationScheduleStore
import app.renbero.desktop.chat.DesktopMessageDelivery
import app.renbero.desktop.chat.DesktopScheduledConversationMessage
import app.renbero.desktop.chat.searchDesktopConversation
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.shared.chat.ChatActionKind

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Day, month and time in the system zone, with no year; used for message headers and scheduled
 * items.
 */
private val timeFormat = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())
/**
 * How often an open conversation re-reads the schedule store, so items sent by the app's own poll
 * loop drop off the list.
 */
private const val SCHEDULE_REFRESH_MS = 2_000L

/**
 * Conversations with confirmed peers: text, message actions, drafts, archive, scheduled messages,
 * search, export and attachments.
 */
@Composable
internal fun ChatsSection(
    lanSnapshot: DesktopLanRuntimeSnapshot,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    draftStore: Result<DesktopConversationDraftStore>,
    archiveStore: Result<DesktopConversationArchiveStore>,
    scheduleStore: Result<DesktopConversationScheduleStore>,
    attachmentStatuses: SnapshotStateMap<String, String>,
    attachFile: (String) -> Unit,
    beginVoice: (String) -> Unit,
) {
    // Created once and used both to order messages and to pick each conversation's latest message.
    val comparator = remember { ChatMessageTimestampComparator() }
    // Read once from the store and refreshed only after a successful setArchived; if the store
    // failed to open, the set stays empty and every chat counts as active.
    var archived by remember { mutableStateOf(archiveStore.getOrNull()?.snapshot().orEmpty()) }
    var showArchived by remember { mutableStateOf(false) }
    var selectedPeer by remember { mutableStateOf<String?>(null) }
    // Lookup for display names only. The list below includes trusted peers that have no messages
    // yet; their latest message is null, and the descending order flips nullsFirst, so they sort
    // after every chat with messages.
    val peersById = lanSnapshot.peers.associateBy { it.peerIdHex }
    // The newest conversation comes first, by the timestamp of its last message.
    val conversations = (lanSnapshot.trustedPeerIds + lanSnapshot.conversations.keys)
        .filter { (it in archived) == showArchived }
        .sortedWith(compareByDescending(nullsFirst(comparator)) { peer ->
            lanSnapshot.conversations[peer]?.maxWithOrNull(comparator)
        })
    // Falls back to the hex id when the peer is not in the current snapshot's peer list.
    fun nameOf(peer: String) = peersById[peer]?.displayName ?: peer
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Switches between the active and archived lists; selectedPeer is kept, so a chat reopens
        // when its list is shown again.
        OutlinedButton(onClick = { showArchived = !showArchived }) {
            Text(if (showArchived) "Показать активные" else "Показать архив")
        }
        // The text depends on why the list is empty: the archive view has nothing, every chat is
        // archived, or no peer is confirmed yet.
        if (conversations.isEmpty()) Text(
            when {
                showArchived -> "Архив пуст."
                archived.isNotEmpty() -> "Все чаты в архиве."
                else -> "Нет чатов: подтвердите собеседника в разделе «Люди»."
            }
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        conversations.forEach { peer ->
            if (peer == selectedPeer) Button(onClick = {}) { Text(nameOf(peer)) }
            else OutlinedButton(onClick = { selectedPeer = peer }) { Text(nameOf(peer)) }
        }
    }
    // Composition stops here when nothing is selected or the selected peer is not in the visible
    // list, for example after archiving it. selectedPeer itself is left unchanged.
    val peer = selectedPeer?.takeIf { it in conversations } ?: return
    // The comparator is applied ascending here, so the oldest message is drawn first.
    val messages = lanSnapshot.conversations[peer].orEmpty().sortedWith(comparator)
    // onArchive replaces the archived set only when setArchived returns true. An exception counts
    // as false, and a store that failed to open makes the button a no-op.
    Conversation(
        peer = peer,
        name = nameOf(peer),
        messages = messages,
        lanRuntime = lanRuntime,
        draftStore = draftStore,
        scheduleStore = scheduleStore,
        status = attachmentStatuses[peer],
        archived = peer in archived,
        onArchive = { value ->
            archiveStore.getOrNull()?.let { store ->
                if (runCatching { store.setArchived(peer, value) }.getOrDefault(false)) archived = store.snapshot()
            }
        },
        attachFile = attachFile,
        beginVoice = beginVoice,
    )
}

/**
 * Renders one peer's conversation. All local state uses remember(peer) and resets when the peer
 * changes. Runtime calls that may block run on Dispatchers.IO in a scope tied to this composable.
 */
@Composable
private fun Conversation(
    peer: String,
    name: String,
    messages: List<DesktopChatMessage>,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    draftStore: Result<DesktopConversationDraftStore>,
    scheduleStore: Result<DesktopConversationScheduleStore>,
    status: String?,
    archived: Boolean,
    onArchive: (Boolean) -> Unit,
    attachFile: (String) -> Unit,
    beginVoice: (String) -> Unit,
) {
    // Coroutines launched here are cancelled when the conversation leaves composition, including
    // sends that are still running.
    val scope = rememberCoroutineScope()
    // A MutableState rather than a delegated var, because it is also handed to
    // ToggleMessageSelection and to the action sends.
    val selectedMessageIds = remember(peer) { mutableStateOf(emptySet<String>()) }
    // The saved draft is loaded only when the peer changes. Later edits write through to the store
    // on every keystroke.
    var draft by remember(peer) { mutableStateOf(draftStore.getOrNull()?.draftFor(peer).orEmpty()) }
    var query by remember(peer) { mutableStateOf("") }
    var editText by remember(peer) { mutableStateOf("") }
    // The field keeps digits only, so an empty value is the only invalid state, and it disables
    // the schedule button.
    var delayMinutes by remember(peer) { mutableStateOf("10") }
    // Holds scheduled items for all peers. The list is filtered to this peer when drawn.
    var scheduled by remember(peer) { mutableStateOf(scheduleStore.getOrNull()?.snapshot().orEmpty()) }
    var note by remember(peer) { mutableStateOf("") }
    // Restarted on every peer change and cancelled when leaving. The store is re-read every two
    // seconds regardless of user input.
    LaunchedEffect(peer) {
        while (true) {
            delay(SCHEDULE_REFRESH_MS)
            scheduleStore.getOrNull()?.let { scheduled = it.snapshot() }
        }
    }
    // Sends one action for every selected message. With no runtime yet it does nothing. The
    // selection is read at click time and is not cleared afterwards.
    fun action(kind: ChatActionKind, payload: ByteArray) {
        val runtime = lanRuntime.get() ?: return
        val targets = selectedMessageIds.value
        scope.launch(Dispatchers.IO) {
            // Sends run one after another, and count counts those that returned true. With three
            // selected and two accepted, the note reads "2 из 3".
            val sent = targets.count { runtime.createAndSendAction(peer, it, kind, payload) }
            note = "Действие отправлено: $sent из ${targets.size}"
        }
    }
    Text(name, style = MaterialTheme.typography.h6)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The query filters only the rendered list; selection and actions still work on the full
        // message list.
        OutlinedTextField(query, { query = it }, label = { Text("Поиск") })
        OutlinedButton(onClick = { onArchive(!archived) }) { Text(if (archived) "Из архива" else "В архив") }
        // Runs on the UI thread and blocks it while the save dialog is open. It exports every
        // message, not just the search results.
        OutlinedButton(onClick = { note = exportConversation(name, messages) }) { Text("Экспорт") }
    }
    // A blank query shows everything; otherwise searchDesktopConversation decides which messages
    // match.
    val shown = if (query.isBlank()) messages else searchDesktopConversation(messages, query)
    // Each click calls the function that ToggleMessageSelection returns for this message and the
    // shared selection state.
    shown.forEach { message -> MessageRow(message, name, message.messageIdHex in selectedMessageIds.value) {
        ToggleMessageSelection(message, selectedMessageIds)()
    } }
    // Taken from the full list, so selected messages hidden by the search still count for the
    // action buttons.
    val selected = messages.filter { it.messageIdHex in selectedMessageIds.value }
    if (selected.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reaction payloads are the emoji's UTF-8 bytes.
            OutlinedButton(onClick = { action(ChatActionKind.REACTION_SET, "👍".encodeToByteArray()) }) { Text("👍") }
            OutlinedButton(onClick = { action(ChatActionKind.REACTION_SET, "❤".encodeToByteArray()) }) { Text("❤") }
            // Only the 👍 reaction has a remove button.
            OutlinedButton(onClick = { action(ChatActionKind.REACTION_REMOVE, "👍".encodeToByteArray()) }) { Text("Убрать 👍") }
            // Payload 0 when every selected message is pinned, otherwise 1. A mixed selection
            // therefore pins them all.
            OutlinedButton(onClick = { action(ChatActionKind.PIN_STATE, byteArrayOf(if (selected.all { it.pinned }) 0 else 1)) }) {
                Text(if (selected.all { it.pinned }) "Открепить" else "Закрепить")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Deleting for everyone is offered only when every selected message is outgoing.
            if (selected.all { it.outgoing }) {
                OutlinedButton(onClick = { action(ChatActionKind.DELETE_FOR_EVERYONE, ByteArray(0)) }) { Text("Удалить у всех") }
            }
            // Runs synchronously on the UI thread. The selection is cleared even when there is no
            // runtime to delete from.
            OutlinedButton(onClick = {
                lanRuntime.get()?.deleteMessagesLocal(peer, selectedMessageIds.value)
                selectedMessageIds.value = emptySet()
            }) { Text("Удалить у себя") }
        }
        // Editing needs exactly one selected outgoing message. editText is not cleared after
        // sending, and it stays with this peer.
        if (selected.size == 1 && selected.single().outgoing) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(editText, { editText = it }, label = { Text("Новый текст") })
                OutlinedButton(onClick = {
                    if (editText.isNotBlank()) action(ChatActionKind.EDIT_TEXT, editText.trim().encodeToByteArray())
                }) { Text("Изменить") }
            }
        }
    }
    // Each change is written to the draft store, and store errors are dropped, so the draft on
    // screen can differ from the stored one.
    OutlinedTextField(
        value = draft,
        onValueChange = { value ->
            draft = value
            draftStore.getOrNull()?.let { runCatching { it.setDraft(peer, value) } }
        },
        label = { Text("Сообщение") },
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text is trimmed, and nothing happens until a runtime exists. On success both the
        // field and the stored draft are cleared; text typed while the send was running is lost.
        Button(enabled = draft.isNotBlank(), onClick = {
            val text = draft.trim()
            val runtime = lanRuntime.get() ?: return@Button
            scope.launch(Dispatchers.IO) {
                if (runtime.sendText(peer, text)) {
                    draft = ""
                    draftStore.getOrNull()?.let { runCatching { it.setDraft(peer, "") } }
                } else {
                    note = "Сообщение не отправлено: собеседник не на связи"
                }
            }
        }) { Text("Отправить") }
        OutlinedButton(onClick = { attachFile(peer) }) { Text("Файл") }
        OutlinedButton(onClick = { beginVoice(peer) }) { Text("Голосовое") }
        // Non-digits are stripped as the user types. For example, "1a5" becomes "15".
        OutlinedTextField(delayMinutes, { delayMinutes = it.filter(Char::isDigit) }, label = { Text("Через, мин") }, modifier = Modifier.width(120.dp))
        // The id is 8 random bytes as 16 lowercase hex characters. sendAtMs is now plus minutes ×
        // 60 000, so "10" is due 600 000 ms later and "0" is due at the next poll.
        OutlinedButton(enabled = draft.isNotBlank() && delayMinutes.isNotEmpty(), onClick = {
            val store = scheduleStore.getOrNull() ?: return@OutlinedButton
            val now = System.currentTimeMillis()
            val message = DesktopScheduledConversationMessage(
                messageIdHex = ByteArray(8).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) },
                peerIdHex = peer,
                createdAtMs = now,
                sendAtMs = now + delayMinutes.toLong() * 60_000,
                text = draft.trim(),
            )
            if (runCatching { store.schedule(message) }.getOrDefault(false)) {
                draft = ""
                draftStore.getOrNull()?.let { runCatching { it.setDraft(peer, "") } }
            } else {
                note = "Сообщение не запланировано"
            }
            scheduled = store.snapshot()
        }) { Text("Запланировать") }
    }
    // Only this peer's items are shown, each with its planned send time.
    scheduled.filter { it.peerIdHex == peer }.forEach { item ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("⏰ ${timeFormat.format(Instant.ofEpochMilli(item.sendAtMs))}: ${item.text}")
            // The result of cancel is ignored; the list is simply re-read from the store.
            OutlinedButton(onClick = {
                scheduleStore.getOrNull()?.let { store -> store.cancel(item.messageIdHex); scheduled = store.snapshot() }
            }) { Text("Отменить") }
        }
    }
    // The attachment status is written elsewhere, keyed by peer id.
    status?.let { Text(it) }
    // The note stays until a later action overwrites it, or until the peer changes.
    if (note.isNotEmpty()) Text(note)
}

/**
 * Draws one message card; a click anywhere on the card toggles its selection.
 */
@Composable
private fun MessageRow(message: DesktopChatMessage, name: String, selected: Boolean, onToggle: () -> Unit) {
    // Selection colour wins over the outgoing colour; incoming messages are white.
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onToggle),
        backgroundColor = if (selected) Color(0xFFDCE8FF) else if (message.outgoing) Color(0xFFEFF7EE) else Color.White,
    ) {
        Column(Modifier.padding(8.dp)) {
            // Header: the sender ("Я" for own messages), time, pin and edited marks, plus a
            // delivery state for outgoing messages only.
            Text(
                (if (message.outgoing) "Я" else name) + " · " + timeFormat.format(Instant.ofEpochMilli(message.timestampMs)) +
                    (if (message.pinned) " · 📌" else "") + (if (message.edited) " · изменено" else "") +
                    (if (message.outgoing) " · " + deliveryLabel(message.delivery) else ""),
                style = MaterialTheme.typography.caption,
            )
            // A message deleted for everyone keeps its card but not its text.
            Text(if (message.deletedForEveryone) "Сообщение удалено" else message.text)
            if (message.reactionCounts.isNotEmpty()) {
                // Reactions are shown as "key count" pairs separated by two spaces, for example "👍
                // 2  ❤ 1".
                Text(message.reactionCounts.entries.joinToString("  ") { "${it.key} ${it.value}" })
            }
        }
    }
}

/**
 * An exhaustive when over the enum, so adding a delivery state stops compilation until it gets a
 * label.
 */
private fun deliveryLabel(delivery: DesktopMessageDelivery) = when (delivery) {
    DesktopMessageDelivery.PENDING -> "ожидает"
    DesktopMessageDelivery.SENT -> "отправлено"
    DesktopMessageDelivery.DELIVERED -> "доставлено"
    DesktopMessageDelivery.FAILED -> "не доставлено"
}

/** Asks where to save and writes the plain-text export there; returns the status to show. */
private fun exportConversation(name: String, messages: List<DesktopChatMessage>): String {
    // A formatter failure returns its message at once, before any dialog is shown.
    val text = runCatching { DesktopConversationExportFormatter.format(name, messages, ownLabel = "Я") }
        .getOrElse { return "Экспорт не выполнен: ${it.message}" }
    // FileDialog with no owner frame. Setting isVisible blocks until the user closes the dialog;
    // the suggested file name is the chat name plus ".txt".
    val dialog = FileDialog(null as Frame?, "Экспорт чата", FileDialog.SAVE).apply {
        file = "$name.txt"
        isVisible = true
    }
    // A null file means the dialog was cancelled.
    val target = dialog.file?.let { File(dialog.directory, it) } ?: return "Экспорт отменён"
    // Overwrites any existing file. A write error becomes the status text rather than an
    // exception.
    return runCatching { target.writeText(text); "Чат сохранён: $target" }
        .getOrElse { "Экспорт не выполнен: ${it.message}" }
}
