/*
 * Returns the outgoing prepared files that the preparer restores, delegating entirely to
 * restoreOutgoingPrepared.
 */
package app.renbero.desktop

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.PreparedDesktopFile

internal fun restoredPreparedFiles(preparer: DesktopFilePreparer): List<PreparedDesktopFile> =
    preparer.restoreOutgoingPrepared()
