/*
 * Shows the state of the BLE transport for reading only. DevicesSection reads four State holders
 * and renders four cards: the native helper, the capabilities derived from all inputs, the BLE
 * file coordinator with its endpoint counters, and the courier bridge. DevicesCard gives the cards
 * a shared frame, and Caption sets the smaller counter lines. Nothing here changes settings or
 * sends anything.
 */
package app.renbero.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot

/**
 * The Devices section: the BLE helper and its peers, what BLE may carry now, the BLE file
 * coordinator with its private file endpoint, and the courier bridge. Courier sync itself follows
 * the BLE courier switch of Settings (see syncCourierBle); this section only shows the state.
 */
@Composable
internal fun DevicesSection(
    settings: State<DesktopSettings>,
    bleNativeSnapshot: State<DesktopBleNativeSnapshot>,
    bleFileSnapshot: State<DesktopBleFileCoordinatorSnapshot>,
    courierBridgeSnapshot: State<DesktopCourierBridgeSnapshot>,
) {
    // Every State is read at the top, so a change to any of them redraws the whole section.
    val native = bleNativeSnapshot.value
    val files = bleFileSnapshot.value
    val endpoint = files.transport
    val bridge = courierBridgeSnapshot.value
    // The same setting that the Settings switch toggles and that feeds the capability check below.
    val enabled = settings.value.bleCourierFiles
    Text(
        "BLE-курьер " + if (enabled) "включён" else "выключен (переключатель в «Настройках»)",
        style = MaterialTheme.typography.subtitle1,
    )

    DevicesCard("BLE helper") {
        Text(native.status)
        Text("Состояние: ${native.state} · адаптер ${if (native.available) "доступен" else "недоступен"}")
        Text("Подключённые устройства: ${native.peers.size}")
        // Peers map a link id to its MTU; toSortedMap lists them in link-id order.
        native.peers.toSortedMap().forEach { (linkId, mtu) -> Text("• $linkId · MTU $mtu") }
        Caption(
            "Записано кадров: ${native.writtenFrames} · ошибок записи: ${native.writeFailures} · " +
                "принято пакетов: ${native.receivedPackets} · повреждённых кадров: ${native.invalidFrames} · " +
                "незавершённых сборок: ${native.pendingFrameAssemblies}",
        )
    }

    // Computed on every recomposition from the courier switch, the helper, the bridge and the
    // endpoint; this section only displays the four results.
    val capabilities = DesktopBleCapabilityPolicy.evaluate(enabled, native, bridge, endpoint)
    DevicesCard("Возможности BLE") {
        Text("Непрозрачный носитель: ${yesNo(capabilities.opaqueCarrierReady)}")
        Text("Прямая передача файлов (ПО готово): ${yesNo(capabilities.directFileSoftwareReady)}")
        Text("Прямая передача файлов подтверждена в поле: ${yesNo(capabilities.directFileReachable)}")
        Text("Файлы через курьера: ${yesNo(capabilities.courierFileReachable)}")
    }

    DevicesCard("BLE FILE") {
        Text(files.status)
        // Shown only while a transfer is in progress. The file id is cut to 16 characters, for
        // example "Приём <id>…: 3/10 · пауза".
        files.progress?.let { progress ->
            Text(
                (if (progress.incoming) "Приём " else "Отправка ") +
                    "${progress.fileIdHex.take(16)}…: ${progress.storedChunks}/${progress.chunkCount}" +
                    if (progress.paused) " · пауза" else "",
            )
        }
        Text("Завершено — принято: ${files.completedIncoming} · отправлено: ${files.completedOutgoing}")
        // Lists each incoming file with its chunk progress and whether it was accepted or is still
        // waiting.
        files.incoming.forEach { file ->
            Caption(
                "• ${file.displayName} (${file.byteCount} Б) от ${file.peerIdHex} · ${file.storedChunks}/${file.chunkCount}" +
                    (if (file.accepted) " · принят" else " · ждёт согласия") + if (file.paused) " · пауза" else "",
            )
        }
        // Trusted peer ids are sorted and added in parentheses only when there are any.
        Text(
            "Доверенные линии: ${endpoint.trustedLinks}" +
                if (endpoint.trustedPeerIds.isEmpty()) "" else endpoint.trustedPeerIds.sorted().joinToString(prefix = " (", postfix = ")"),
        )
        Caption(
            "Ожидают — файловых: ${endpoint.pendingFileMessages} · запросов: ${endpoint.pendingIncomingRequestMessages} · " +
                "подтверждений: ${endpoint.pendingVerifiedAckMessages} · доверия: ${endpoint.pendingTrustControlMessages} · " +
                "сборок: ${endpoint.pendingProtocolAssemblies}",
        )
        Caption(
            "Отправлено: ${endpoint.sentFileMessages} · повторено: ${endpoint.replayedFileMessages} " +
                "(доверие: ${endpoint.replayedTrustControlMessages}) · получено: ${endpoint.receivedFileMessages} · " +
                "предложений: ${endpoint.receivedOffers} · ключей: ${endpoint.receivedKeys} · " +
                "фрагментов: ${endpoint.receivedChunks} · прочих: ${endpoint.receivedOtherFileMessages}",
        )
        Caption(
            "Подтверждений доставки — отправлено: ${endpoint.deliveryAcksSent} · получено: ${endpoint.deliveryAcksReceived} · " +
                "отклонено пакетов: ${endpoint.rejectedPackets} · отклонено приложением: ${endpoint.applicationRejectedFileMessages}",
        )
    }

    DevicesCard("Курьер") {
        Text("Доверенные линии: ${bridge.trustedLinks} · хранится конвертов: ${bridge.stored}")
        Caption(
            "Принято: ${bridge.accepted} · отклонено: ${bridge.rejected} · переслано: ${bridge.forwarded} · " +
                "подтверждено: ${bridge.acknowledged} · объявлений: ${bridge.announcements}",
        )
    }
}

/**
 * Gives every card the same padding, spacing and title style.
 */
@Composable
private fun DevicesCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.subtitle1)
            content()
        }
    }
}

@Composable
private fun Caption(text: String) = Text(text, style = MaterialTheme.typography.caption)

/**
 * Renders a flag as "да" or "нет".
 */
private fun yesNo(value: Boolean) = if (value) "да" else "нет"
