/*
 * Renders the LAN peer list from one runtime snapshot, one card per peer, and turns clicks into
 * calls on whatever runtime the shared AtomicReference holds at the moment of the click. Apart
 * from the alias draft, the cards keep no peer state of their own. Every label and switch position
 * is read back from the next snapshot, so a call that the runtime ignores leaves the card
 * unchanged. Connect and pairing confirmation run on the IO dispatcher, while mute, block and
 * alias calls run directly in the click handler.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renbero.desktop.lan.DesktopLanPeerView
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Discovered and connected LAN peers: connect, confirm the pairing after comparing the code shown
 * on both computers, and the person's alias, mute and block.
 */
@Composable
internal fun PeopleSection(
    lanSnapshot: DesktopLanRuntimeSnapshot,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
) {
    Text(lanSnapshot.status)
    lanSnapshot.localPeerIdHex?.let { Text("Этот компьютер: $it") }
    // An empty peer list shows one hint line instead of cards.
    if (lanSnapshot.peers.isEmpty()) Text("В локальной сети пока никого не найдено.")
    // Trust comes from membership of the peer id in the snapshot's trusted set, not from a flag on
    // the peer view.
    lanSnapshot.peers.forEach { peer ->
        PersonCard(peer, peer.peerIdHex in lanSnapshot.trustedPeerIds, lanRuntime)
    }
}

@Composable
private fun PersonCard(
    peer: DesktopLanPeerView,
    trusted: Boolean,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
) {
    val scope = rememberCoroutineScope()
    // The draft is keyed by peer id, so it belongs to that peer and starts empty for each new key;
    // it is never prefilled from a stored alias.
    var alias by remember(peer.peerIdHex) { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Profile and device names are joined with a middle dot and wrapped in parentheses
            // only when at least one exists, e.g. name plus profile gives "name (profile)", and
            // neither gives the bare display name.
            Text(
                peer.displayName + listOfNotNull(peer.profileName, peer.deviceName)
                    .joinToString(" · ").let { if (it.isEmpty()) "" else " ($it)" }
            )
            Text("${peer.peerIdHex} · ${peer.address}")
            // Trust is checked before connection state, so a trusted peer reads as confirmed
            // whether or not it is online, and only untrusted peers show connected or found; the
            // mute and block suffixes append independently.
            Text(
                when {
                    trusted && peer.authenticated -> "Подтверждён · на связи"
                    trusted -> "Подтверждён · не на связи"
                    peer.connected -> "Подключён · ждёт подтверждения"
                    else -> "Найден в сети"
                } + (if (peer.muted) " · без звука" else "") + (if (peer.blocked) " · заблокирован" else "")
            )
            peer.noiseFingerprint?.let { Text("Отпечаток Noise: $it") }
            peer.signingFingerprint?.let { Text("Отпечаток подписи: $it") }
            // The pairing code is shown only while the peer is untrusted and the runtime has
            // produced a code.
            peer.pairingSas?.takeIf { !trusted }?.let {
                Text("Код сопряжения: $it — сравните с кодом на втором компьютере")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Connect needs a disconnected peer and confirm needs a connected one, so the two
                // buttons never appear together.
                if (!peer.connected && !peer.blocked) {
                    Button(onClick = { scope.launch(Dispatchers.IO) { connectPeer(lanRuntime, peer.peerIdHex) } }) {
                        Text("Подключить")
                    }
                }
                if (peer.connected && !trusted && peer.pairingSas != null) {
                    Button(onClick = { scope.launch(Dispatchers.IO) { confirmPeer(lanRuntime, peer.peerIdHex) } }) {
                        Text("Коды совпадают")
                    }
                }
                // With no runtime the switch does nothing; its position follows peer.muted from
                // the next snapshot, not the click itself.
                Switch(checked = peer.muted, onCheckedChange = { lanRuntime.get()?.setMuted(peer.peerIdHex, it) })
                Text("Без звука")
                Switch(checked = peer.blocked, onCheckedChange = { lanRuntime.get()?.setBlocked(peer.peerIdHex, it) })
                Text("Заблокировать")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(alias, { alias = it }, label = { Text("Имя контакта") })
                // The draft is trimmed before saving, so a whitespace-only draft is sent as an
                // empty alias.
                OutlinedButton(onClick = { lanRuntime.get()?.setAlias(peer.peerIdHex, alias.trim()) }) { Text("Сохранить") }
            }
        }
    }
}
