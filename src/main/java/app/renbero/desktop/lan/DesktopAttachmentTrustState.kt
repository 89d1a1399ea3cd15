/*
 * Lists three attachment trust states: trusted, blocked and untrusted.
 */
package app.renbero.desktop.lan

enum class DesktopAttachmentTrustState { TRUSTED, BLOCKED, UNTRUSTED }
