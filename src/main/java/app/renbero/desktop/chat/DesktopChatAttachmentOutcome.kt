/*
 * Final states of an attachment send: sent over LAN or BLE, waiting, queue failure, or rejection.
 */
package app.renbero.desktop.chat

enum class DesktopChatAttachmentOutcome {
    SENT_LAN,
    SENT_BLE,
    WAITING,
    QUEUE_FAILED,
    REJECTED_BLOCKED,
    REJECTED_UNTRUSTED,
}
