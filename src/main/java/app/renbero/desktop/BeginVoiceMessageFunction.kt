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
  lanRuntime: AtomicReference<DesktopLanRuntime>,
  attachmentStatuses: SnapshotStateMap<String, String>,
  voiceDialogPeerDelegate: MutableState<String>,
): (String) -> Unit = { accountId ->
  beginVoiceMessage(lanRuntime, attachmentStatuses, voiceDialogPeerDelegate, accountId)
}
