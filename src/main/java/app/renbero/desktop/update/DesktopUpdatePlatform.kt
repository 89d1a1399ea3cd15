package app.renbero.desktop.update

/**
 * Each constant carries its own wireName, the form the signed manifest uses.
 */
enum class DesktopUpdatePlatform(val wireName: String) {
    MACOS("macos"),
    WINDOWS("windows"),
    LINUX("linux"),
}
