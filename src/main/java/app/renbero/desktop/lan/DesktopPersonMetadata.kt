package app.renbero.desktop.lan

/**
 * What this device alone keeps about a person: a local alias (blank means the advertised name is
 * shown), and whether they are muted or blocked. The defaults mean nothing is saved.
 */
data class DesktopPersonMetadata(
    val alias: String = "",
    val muted: Boolean = false,
    val blocked: Boolean = false,
)
