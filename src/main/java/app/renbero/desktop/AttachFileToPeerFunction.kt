package app.renbero.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.media.DesktopEphemeralVoiceStore

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

/**
 * Builds a per-peer callback that forwards the captured state to the overload taking accountId.
 * blePeerReachable is copied when the callback is built, so a changed value needs a new callback.
 * The holders and references are passed as they are, so their current contents are seen at each
 * call.
 */
@JvmName("attachFileToPeerFunction")
internal fun attachFileToPeer(
  lanRuntime: AtomicReference<DesktopLanRuntime>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  scope: CoroutineScope,
  transfers: SnapshotStateList<DesktopTransfer>,
  voiceStore: DesktopEphemeralVoiceStore,
  preparer: DesktopFilePreparer,
  blePeerReachable: Boolean,
  settingsDelegate: MutableState<DesktopSettings>,
  bleFileSnapshotDelegate: MutableState<DesktopBleFileCoordinatorSnapshot>,
  bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator>,
  selectedTransferPeerDelegate: MutableState<String>,
  sectionDelegate: MutableState<Section>,
): (String) -> Unit = { accountId ->
  attachFileToPeer(
    lanRuntime,
    attachmentStatuses,
    scope,
    transfers,
    voiceStore,
    preparer,
    blePeerReachable,
    settingsDelegate,
    bleFileSnapshotDelegate,
    bleFileCoordinator,
    selectedTransferPeerDelegate,
    sectionDelegate,
    accountId,
  )
}
