package app.renbero.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.shared.file.FileId
import app.renbero.shared.routing.RouteDecision

import java.util.UUID

/**
 * A random UUID id is generated unless given; progress starts at zero.
 */
internal data class DesktopTransfer(
    val id: String = UUID.randomUUID().toString(),
    val displayName: String,
    val byteCount: Long,
    val decision: RouteDecision,
    val progress: Float = 0f,
    val status: String = "Подготовка к шифрованию",
    val prepared: PreparedDesktopFile? = null
)

/**
 * Replaces the transfer with [id] by [transform] of it; without such a row nothing changes.
 */
internal fun SnapshotStateList<DesktopTransfer>.replace(id: String, transform: (DesktopTransfer) -> DesktopTransfer) {
    val index = indexOfFirst { it.id == id }
    if (index >= 0) this[index] = transform(this[index])
}

/**
 * Reads a file id written as 32 hex digits, as the LAN and BLE snapshots show it; other text throws.
 */
internal fun String.toFileId(): FileId = FileId(hexToByteArray())
