/*
 * Exposes the preparer's bindOutgoingPeer as a two-argument function value, returning the prepared
 * file bound to the given peer id.
 */
package app.renbero.desktop

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.PreparedDesktopFile

internal class BindOutgoingPeerOperation(
    private val preparer: DesktopFilePreparer,
) : Function2<PreparedDesktopFile, String, PreparedDesktopFile> {
    override fun invoke(file: PreparedDesktopFile, peerId: String) =
        preparer.bindOutgoingPeer(file, peerId)
}
