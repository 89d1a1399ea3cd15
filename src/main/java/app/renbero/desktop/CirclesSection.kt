/*
 * Shows the user's circles and lets them create a circle, add confirmed peers and post messages.
 * CirclesSection reads one snapshot and renders a keyed CircleCard per circle. Each card decides
 * from the local role which controls to show. All changes are calls on the controller in the
 * shared reference; the screen updates only when a new snapshot arrives, never from the call
 * results themselves.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renbero.desktop.circle.CircleNameComparator
import app.renbero.desktop.circle.DesktopCircleController
import app.renbero.desktop.circle.DesktopCircleSnapshot
import app.renbero.desktop.circle.DesktopCircleView
import app.renbero.desktop.circle.OpenedMessagesComparator
import app.renbero.desktop.lan.DesktopLanPeerView
import app.renbero.shared.circle.CircleRole
import java.util.concurrent.atomic.AtomicReference

/**
 * The circles, ordered by name, each with its members, epoch, readiness, pending objects and
 * messages. Actions go to the controller in the reference and do nothing until it is set; only
 * confirmed LAN peers can be added to a circle.
 */
@Composable
internal fun CirclesSection(
    snapshot: DesktopCircleSnapshot?,
    controller: AtomicReference<DesktopCircleController?>,
    confirmedPeers: List<DesktopLanPeerView>,
) {
    // A null snapshot is drawn as the default, empty one.
    val value = snapshot ?: DesktopCircleSnapshot()
    Text(value.status)
    var name by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название круга") })
        // The name is cleared only when createCircle returns non-null. A null controller makes the
        // call return null, so the text stays.
        Button(onClick = { if (controller.get()?.createCircle(name) != null) name = "" }) { Text("Создать круг") }
    }
    if (value.circles.isEmpty()) Text("Кругов пока нет.")
    // Keyed by circle id, so a card's remembered message text stays with its circle when the
    // sorted order changes.
    value.circles.sortedWith(CircleNameComparator()).forEach { circle ->
        key(circle.circleIdHex) { CircleCard(circle, controller, confirmedPeers) }
    }
}

@Composable
private fun CircleCard(
    circle: DesktopCircleView,
    controller: AtomicReference<DesktopCircleController?>,
    confirmedPeers: List<DesktopLanPeerView>,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(circle.name, style = MaterialTheme.typography.h6)
            Text(
                "Эпоха ${circle.epoch} · участников: ${circle.memberCount} · " +
                    (if (circle.ready) "синхронизирован" else "ожидает синхронизации") +
                    " · ждут подтверждения: ${circle.pendingObjects}",
            )
            // A null role means this device is not a member of the circle.
            Text("Ваша роль: ${circle.localRole?.label ?: "не участник"}")
            // Name lookup order: the confirmed peer's display name, then the member's peer id,
            // then the first 16 characters of its root id.
            circle.members.forEach { member ->
                val device = confirmedPeers.firstOrNull { it.peerIdHex == member.peerIdHex }?.displayName
                    ?: member.peerIdHex ?: member.rootIdHex.take(16)
                Text(
                    "• ${member.role.label}: " + (if (member.local) "это устройство" else device) +
                        (if (member.connected) " · на связи" else " · не на связи"),
                )
            }
            // Only the owner gets add buttons: one per confirmed peer not yet a member, always
            // with the MEMBER role. The call's result is ignored.
            if (circle.localRole == CircleRole.OWNER) {
                confirmedPeers.filter { peer -> circle.members.none { it.peerIdHex == peer.peerIdHex } }.forEach { peer ->
                    Button(onClick = { controller.get()?.addMember(circle.circleIdHex, peer.peerIdHex, CircleRole.MEMBER) }) {
                        Text("Добавить «${peer.displayName}»")
                    }
                }
            }
            // Outgoing messages show delivery as delivered devices out of target devices, for
            // example "доставлено 2 из 3".
            circle.messages.sortedWith(OpenedMessagesComparator()).forEach { message ->
                Text(
                    (if (message.outgoing) "Вы: " else "Участник: ") + message.text +
                        (if (message.outgoing) " · доставлено ${message.deliveredDevices} из ${message.targetDevices}" else ""),
                )
            }
            // Only members can post. The text is cleared only when sendMessage returns true; a
            // null controller leaves it as typed.
            if (circle.localRole != null) {
                var text by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Сообщение кругу") })
                    Button(onClick = { if (controller.get()?.sendMessage(circle.circleIdHex, text) == true) text = "" }) {
                        Text("Отправить")
                    }
                }
            }
        }
    }
}
