/*
 * Lists the two sides a Noise handshake can take.
 */
package app.renbero.desktop.lan

enum class DesktopNoiseRole {
    INITIATOR,
    RESPONDER
}
