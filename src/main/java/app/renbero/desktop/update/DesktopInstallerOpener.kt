package app.renbero.desktop.update

import java.nio.file.Path

/** Platform presentation boundary for a verified package. */
fun interface DesktopInstallerOpener {
    /**
     * Receives the package path; presenting it is up to the platform.
     */
    fun open(path: Path)
}
