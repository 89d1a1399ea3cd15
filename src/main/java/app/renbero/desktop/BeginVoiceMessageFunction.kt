package app.renbero.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.renbero.desktop.lan.DesktopLanRuntime

import java.util.concurrent.atomic.AtomicReference

/**
 * Binds the status map, runtime reference and dialog holder once; each call supplies only the
 * accountId.
 */
@JvmName("beginVoiceMessageFunction")
internal fun beginVoiceMessage(
  lanRuntime: AtomicReference<DesktopLanRuntime?>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  voiceDialogPeer: MutableState<String>,
): (String) -> Unit = { accountId ->
  beginVoiceMessage(lanRuntime, attachmentStatuses, voiceDialogPeer, accountId)
}

/**
 * Opens the voice dialog for [accountId]. A voice message leaves as a file attachment through the
 * LAN runtime, so without a runtime the peer's attachment status says so and no dialog opens.
 */
internal fun beginVoiceMessage(
  lanRuntime: AtomicReference<DesktopLanRuntime?>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  voiceDialogPeer: MutableState<String>,
  accountId: String,
) {
  if (lanRuntime.get() == null) {
    attachmentStatuses[accountId] = "LAN runtime недоступен"
    return
  }
  attachmentStatuses.remove(accountId)
  voiceDialogPeer.value = accountId
}
