/*
 * Direction of a stored transfer record, with the code written to the journal.
 */
package app.renbero.desktop.file

internal enum class DesktopFileTransferStateDirection(val code: Int) {
    INCOMING(1),
    OUTGOING(2)
}
