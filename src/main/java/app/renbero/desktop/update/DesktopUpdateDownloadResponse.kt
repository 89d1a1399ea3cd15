/*
 * Pairs an HTTP status, an optional content length and a body stream; closing it closes the body.
 */
package app.renbero.desktop.update

import java.io.InputStream

class DesktopUpdateDownloadResponse(
    val statusCode: Int,
    val contentLength: Long?,
    val body: InputStream,
) : AutoCloseable {
    override fun close() = body.close()
}
