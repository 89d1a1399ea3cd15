package app.renbero.desktop.update

/** Step of the update workflow that a [DesktopUpdateSnapshot] reports. */
enum class DesktopUpdateStage {
    UNAVAILABLE,
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY_TO_OPEN,
    OPENED,
    FAILED,
}
