/*
 * Wires the chat's attach action for one peer: a curried entry returns a per-account callback,
 * which runs the picker flow and then hands a chosen file to sendAttachment. The picker flow needs
 * a LAN runtime first and reports a rejected or missing runtime through attachmentStatuses.
 * sendAttachment fixes a route decision on the calling thread and prepares and dispatches the file
 * on the IO dispatcher. Its result becomes a status string, and a ready file also becomes a
 * Transfers row. All paths share the Compose state objects passed in, and two private mappers turn
 * trust states and outcomes into the displayed texts.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.chat.DesktopAttachmentPickerResult
import app.renbero.desktop.chat.DesktopChatAttachmentOutcome
import app.renbero.desktop.chat.DesktopRecipientAttachmentResult
import app.renbero.desktop.chat.selectDesktopAttachmentFile
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.lan.DesktopAttachmentTrustState
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.media.DesktopEphemeralVoiceStore

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Captures all the shared state, so the UI only supplies an account id, and each call runs the
 * full picker flow for that id. The JVM name keeps this function apart from the overload that
 * takes the id directly.
 */
@JvmName("attachFileToPeerFunction")
internal fun attachFileToPeer(
  lanRuntime: AtomicReference<DesktopLanRuntime?>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  scope: CoroutineScope,
  transfers: SnapshotStateList<DesktopTransfer>,
  voiceStore: DesktopEphemeralVoiceStore,
  preparer: DesktopFilePreparer,
  blePeerReachable: Boolean,
  settings: MutableState<DesktopSettings>,
  bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
  bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
  selectedTransferPeer: MutableState<String>,
  section: MutableState<Section>,
): (String) -> Unit = { accountId ->
  attachFileToPeer(
    lanRuntime,
    attachmentStatuses,
    scope,
    transfers,
    voiceStore,
    preparer,
    blePeerReachable,
    settings,
    bleFileSnapshot,
    bleFileCoordinator,
    selectedTransferPeer,
    section,
    accountId,
  )
}

/**
 * Attaches a file chosen in the chat to [accountId]: the picker opens only for a trusted peer, the
 * file is encrypted and routed off the UI thread, and a file that is ready is listed in Transfers,
 * which then opens with that peer selected.
 */
internal fun attachFileToPeer(
  lanRuntime: AtomicReference<DesktopLanRuntime?>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  scope: CoroutineScope,
  transfers: SnapshotStateList<DesktopTransfer>,
  voiceStore: DesktopEphemeralVoiceStore,
  preparer: DesktopFilePreparer,
  blePeerReachable: Boolean,
  settings: MutableState<DesktopSettings>,
  bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
  bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
  selectedTransferPeer: MutableState<String>,
  section: MutableState<Section>,
  accountId: String,
) {
  // The runtime is read once. When it is null, this account gets a status text and no picker
  // opens.
  val runtime = lanRuntime.get()
  if (runtime == null) {
    attachmentStatuses[accountId] = "LAN runtime недоступен"
    return
  }
  // The trust lookup is passed as a function reference, and pickFile is the chooser it calls.
  // Cancelled returns quietly and leaves any earlier status in place, Rejected writes the trust
  // text, and only Selected goes on.
  val picked = when (val choice = selectDesktopAttachmentFile(accountId, runtime::attachmentTrustState) { pickFile("Вложение") }) {
    DesktopAttachmentPickerResult.Cancelled -> return
    is DesktopAttachmentPickerResult.Rejected -> {
      attachmentStatuses[accountId] = rejectedAttachmentText(choice.trust)
      return
    }
    is DesktopAttachmentPickerResult.Selected -> choice
  }
  // The chosen file goes on with deleteClearSource false and its own name as the label. Later
  // statuses for it are keyed by picked.peerIdHex rather than by accountId.
  sendAttachment(
    lanRuntime, attachmentStatuses, scope, transfers, voiceStore, preparer, blePeerReachable, settings,
    bleFileSnapshot, bleFileCoordinator, selectedTransferPeer, section,
    picked.peerIdHex, picked.file, deleteClearSource = false, displayLabel = picked.file.name,
  )
}

/**
 * Encrypts and routes [file], a chosen file or a voice recording, to [peer] off the UI thread; a
 * file that is ready is listed in Transfers, which then opens with that peer selected.
 */
internal fun sendAttachment(
  lanRuntime: AtomicReference<DesktopLanRuntime?>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  scope: CoroutineScope,
  transfers: SnapshotStateList<DesktopTransfer>,
  voiceStore: DesktopEphemeralVoiceStore,
  preparer: DesktopFilePreparer,
  blePeerReachable: Boolean,
  settings: MutableState<DesktopSettings>,
  bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
  bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
  selectedTransferPeer: MutableState<String>,
  section: MutableState<Section>,
  peer: String,
  file: File,
  deleteClearSource: Boolean,
  displayLabel: String,
) {
  // The decision is computed once, before the launch. LAN counts as reachable only when a runtime
  // exists and reports an authenticated session with peer, so a null runtime gives false. The
  // decision is stored only in the Transfers row, not passed to the preparer.
  val decision = settings.value.policy()
    .routeFile(lanReachable = lanRuntime.get()?.isAuthenticatedPeer(peer) == true, bleReachable = blePeerReachable)
  // Work launched here runs on the scope's own dispatcher, and only the preparation and dispatch
  // move to IO, so the state writes below happen after the IO block returns.
  scope.launch {
    val result = withContext(Dispatchers.IO) {
      // Any exception thrown while preparing becomes Failed, carrying its message or the fallback
      // text when the message is null, so the status update below always runs.
      runCatching {
        attachSelectedFileResult(
          deleteClearSource = deleteClearSource,
          voiceStore = voiceStore,
          file = file,
          lanRuntime = lanRuntime,
          preparer = preparer,
          peer = peer,
          blePeerReachable = blePeerReachable,
          settings = settings,
          bleFileSnapshot = bleFileSnapshot,
          bleFileCoordinator = bleFileCoordinator,
          attachmentStatuses = attachmentStatuses,
          displayLabel = displayLabel,
        )
      }.getOrElse { DesktopRecipientAttachmentResult.Failed(it.message ?: "вложение не отправлено") }
    }
    // Every result kind writes exactly one string under peer and overwrites whatever status was
    // there before.
    attachmentStatuses[peer] = when (result) {
      DesktopRecipientAttachmentResult.Cancelled -> "Вложение отменено"
      is DesktopRecipientAttachmentResult.Rejected -> rejectedAttachmentText(result.trust)
      is DesktopRecipientAttachmentResult.Failed -> "Вложение не отправлено: ${result.message}"
      is DesktopRecipientAttachmentResult.Ready -> attachmentOutcomeText(result.dispatch.outcome)
    }
    // Only Ready adds a row and switches the view. The row's status and the peer's status use the
    // same outcome text; for example, WAITING shows the waiting-for-recipient text in both places.
    if (result is DesktopRecipientAttachmentResult.Ready) {
      transfers += DesktopTransfer(
        displayName = result.prepared.displayName,
        byteCount = result.prepared.byteCount,
        decision = decision,
        status = attachmentOutcomeText(result.dispatch.outcome),
        prepared = result.prepared,
      )
      // Selecting the peer and switching the section together make Transfers open already focused
      // on this peer's new row.
      selectedTransferPeer.value = peer
      section.value = Section.Transfers
    }
  }
}

/**
 * BLOCKED gets the blocked text, and every other trust state gets the unverified-contact text that
 * asks the user to compare SAS.
 */
private fun rejectedAttachmentText(trust: DesktopAttachmentTrustState): String =
  if (trust == DesktopAttachmentTrustState.BLOCKED) "Контакт заблокирован: вложение не отправлено"
  else "Контакт не подтверждён: сверьте SAS, прежде чем отправлять файлы"

/**
 * As a when expression over an enum with no else, it must cover every outcome, so adding an
 * outcome value needs a branch here.
 */
private fun attachmentOutcomeText(outcome: DesktopChatAttachmentOutcome): String = when (outcome) {
  DesktopChatAttachmentOutcome.SENT_LAN -> "Предложение отправлено по LAN"
  DesktopChatAttachmentOutcome.SENT_BLE -> "Предложение отправлено по BLE"
  DesktopChatAttachmentOutcome.WAITING -> "Зашифрованный файл ожидает подключения получателя"
  DesktopChatAttachmentOutcome.QUEUE_FAILED -> "Зашифрованный файл не поставлен в очередь"
  DesktopChatAttachmentOutcome.REJECTED_BLOCKED -> "Контакт заблокирован: вложение не отправлено"
  DesktopChatAttachmentOutcome.REJECTED_UNTRUSTED -> "Контакт не подтверждён: вложение не отправлено"
}
