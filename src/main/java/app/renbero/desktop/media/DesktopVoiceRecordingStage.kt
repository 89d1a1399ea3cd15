/*
 * Stages a voice recording passes through, ending handed off, cancelled or failed.
 */
package app.renbero.desktop.media

enum class DesktopVoiceRecordingStage {
    IDLE,
    RECORDING,
    PAUSED,
    READY,
    HANDED_OFF,
    CANCELLED,
    FAILED,
}
