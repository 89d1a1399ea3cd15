/*
 * Lists the directions a prepared file transfer can take, including an unknown legacy one.
 */
package app.renbero.desktop.file

/**
 * Which way a prepared file travels. LEGACY_UNKNOWN marks v1 manifests written before the
 * direction was stored; it is never saved again.
 */
enum class DesktopTransferDirection {
    OUTGOING,
    INCOMING,
    LEGACY_UNKNOWN,
}
