/*
 * Closed set of results a put can return, so callers can match exhaustively with when; only Stored
 * carries data.
 */
package app.renbero.desktop.file

sealed interface DesktopVaultPutResult {
    data class Stored(val plaintextBytes: Int) : DesktopVaultPutResult
    data object AlreadyPresent : DesktopVaultPutResult
    data object Conflict : DesktopVaultPutResult
    data object AuthenticationFailed : DesktopVaultPutResult
    data object QuotaExceeded : DesktopVaultPutResult
    data object IoFailure : DesktopVaultPutResult
}
