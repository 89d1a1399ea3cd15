package app.renbero.desktop.update

import java.nio.file.Path

/** State of the update workflow as shown to the user; message is in Russian. */
data class DesktopUpdateSnapshot(
    val stage: DesktopUpdateStage,
    val message: String,
    val version: String? = null,
    val installerPath: Path? = null,
)
