/*
 * Outcomes of accepting an action, including duplicate and conflicting ones.
 */
package app.renbero.desktop.chat

enum class DesktopActionAcceptResult {
    ACCEPTED,
    DUPLICATE,
    CONFLICT,
    REJECTED,
}
