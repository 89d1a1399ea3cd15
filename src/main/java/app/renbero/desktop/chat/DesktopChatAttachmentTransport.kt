/*
 * Transports a chat attachment can be offered over, each with its own sent outcome.
 */
package app.renbero.desktop.chat

enum class DesktopChatAttachmentTransport {
    LAN,
    BLE,
}
