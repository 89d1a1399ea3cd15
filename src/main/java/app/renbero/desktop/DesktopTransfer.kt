package app.renbero.desktop

import app.renbero.desktop.file.PreparedDesktopFile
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
