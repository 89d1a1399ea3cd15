/*
 * Lists the four outcomes a FILE_ACK can report; FileProtocolCodec sends the code as one byte and
 * refuses codes that no entry carries.
 */
package app.renbero.shared.file

/** code is the wire value, so these numbers must stay fixed. */
enum class FileAckStatus(val code: Int) {
    VERIFIED_COMPLETE(1),
    REJECTED(2),
    QUOTA_EXCEEDED(3),
    EXPIRED(4),
}
