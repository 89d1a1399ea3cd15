/*
 * Lists the app's sections, each pairing a Russian display title with a Material icon.
 */
package app.renbero.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order of entries, so reordering changes any
 * iteration over them.
 */
internal enum class Section(val title: String, val icon: ImageVector) {
    /**
     * Chats uses the auto-mirrored icon set, which flips in right-to-left layouts; the others use
     * the default set.
     */
    Chats("Чаты", Icons.AutoMirrored.Filled.Chat),
    People("Люди", Icons.Default.People),
    Circles("Круги", Icons.Default.Groups),
    Transfers("Передачи", Icons.Default.Folder),
    Transcription("Текст", Icons.Default.Subtitles),
    Devices("Устройства", Icons.Default.Devices),
    Settings("Настройки", Icons.Default.Settings)
}
