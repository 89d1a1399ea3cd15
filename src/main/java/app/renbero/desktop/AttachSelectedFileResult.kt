/*
 * Attaches a chosen file to a chat with one peer by building a
 * DesktopRecipientAttachmentController from the current LAN runtime, file preparer, settings and
 * BLE state, then calling its attach. attachSelectedFileResult only decides how the file reaches
 * that work, and attachWithRuntime does the rest. Encryption progress is written into
 * attachmentStatuses under the peer key, on the Swing event thread.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.chat.DesktopChatAttachmentFacts
import app.renbero.desktop.chat.DesktopRecipientAttachmentController
import app.renbero.desktop.chat.DesktopRecipientAttachmentResult
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.media.DesktopEphemeralVoiceStore

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

/**
 * Returns whatever the attach step returns, either for the given file directly or for the file
 * that the voice store passes to it.
 */
internal fun attachSelectedFileResult(
    deleteClearSource: Boolean,
    voiceStore: DesktopEphemeralVoiceStore,
    file: File,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    preparer: DesktopFilePreparer,
    peer: String,
    blePeerReachable: Boolean,
    settings: MutableState<DesktopSettings>,
    bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    attachmentStatuses: SnapshotStateMap<String, String>,
    displayLabel: String
): DesktopRecipientAttachmentResult {
    // The lambda works on the file it is handed (temporaryFile), not on the outer file, so the
    // consume path attaches exactly what the voice store provides.
    val action = { temporaryFile: File ->
        attachWithRuntime(
            lanRuntime, preparer, peer, blePeerReachable,
            settings, bleFileSnapshot, bleFileCoordinator,
            attachmentStatuses, displayLabel, temporaryFile
        )
    }
    // A clear source that must not outlive the attachment is handed through the voice store.
    return if (deleteClearSource)
        // The result of consume is returned unchanged as the attachment result.
        voiceStore.consume(file, action)
    else
        action(file)
}

/**
 * Builds the controller and runs attach for the peer. The recipient appears in
 * lanAuthenticatedPeerIds only when the runtime reports it as authenticated; otherwise that set is
 * empty.
 */
private fun attachWithRuntime(
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    preparer: DesktopFilePreparer,
    peer: String,
    blePeerReachable: Boolean,
    settings: MutableState<DesktopSettings>,
    bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    attachmentStatuses: SnapshotStateMap<String, String>,
    displayLabel: String,
    file: File
): DesktopRecipientAttachmentResult {
    // The runtime is read once here, so the whole attach uses this instance even if the reference
    // is cleared later. A null value fails at once without preparing the file.
    val runtime = lanRuntime.get()
        ?: return DesktopRecipientAttachmentResult.Failed(
            "LAN runtime недоступен"
        )
    // routeFacts reads settings and the BLE snapshot when it is called, not when this controller
    // is built. offerBle reports success only if a coordinator is present and its offer returns
    // non-null.
    return DesktopRecipientAttachmentController(
        prepare = { clearSource, progress ->
            preparer.prepare(clearSource, progress)
        },
        bind = BindOutgoingPeerOperation(preparer),
        discard = preparer::discard,
        trust = runtime::attachmentTrustState,
        routeFacts = { recipientPeerId, trustState ->
            DesktopChatAttachmentFacts(
                peerIdHex = recipientPeerId,
                trust = trustState,
                lanEnabled = settings.value.localWifi,
                lanAuthenticatedPeerIds = if (
                    runtime.isAuthenticatedPeer(recipientPeerId)
                ) setOf(recipientPeerId) else emptySet(),
                bleEnabled =
                    settings.value.bleCourierFiles,
                bleReady = blePeerReachable,
                bleTrustedPeerIds =
                    bleFileSnapshot.value.transport
                        .trustedPeerIds
            )
        },
        offerLan = runtime::offerToPeer,
        offerBle = { blePeerId, prepared ->
            bleFileCoordinator.get()?.offer(
                blePeerId, prepared
            ) != null
        },
        queue = runtime::queueOutgoingForPeer
    ).attach(peer, file) { done, total ->
        val percent = if (total == 0L) 1f
        else done.toFloat() / total
        // A zero total counts as done (1f); otherwise, for example, 512 of 2048 gives 0.25 before
        // formatting. Whatever thread reports progress, the map is only written on the Swing event
        // thread.
        SwingUtilities.invokeLater {
            // Each update overwrites the previous status for this peer.
            attachmentStatuses[peer] =
                "Подготовка $displayLabel: шифрование " +
                    formatPercent(percent)
        }
    }
}
