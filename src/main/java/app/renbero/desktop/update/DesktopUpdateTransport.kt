package app.renbero.desktop.update

import java.net.URI

/** Network boundary of the update workflow; the caller owns and closes the response. */
fun interface DesktopUpdateTransport {
    fun open(url: URI): DesktopUpdateDownloadResponse
}
