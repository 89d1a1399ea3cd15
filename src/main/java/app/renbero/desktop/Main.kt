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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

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
    var section by remember { mutableStateOf(Section.Chats) }
    val settings = remember { mutableStateOf(DesktopSettings()) }
    Row(Modifier.fillMaxSize()) {
        NavigationRail {
            Section.entries.forEach { entry ->
                NavigationRailItem(
                    selected = section == entry,
                    onClick = { section = entry },
                    icon = { Icon(entry.icon, contentDescription = entry.title) },
                    label = { Text(entry.title) },
                )
            }
        }
        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(section.title, style = MaterialTheme.typography.h5)
            when (section) {
                Section.Settings -> SettingsSection(settings)
                else -> Text("Раздел «${section.title}» пока пуст.")
            }
        }
    }
}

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
    UpdateControls()
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}
