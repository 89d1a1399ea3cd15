/*
 * Lists the CPU architectures an update can target, each with its wire name.
 */
package app.renbero.desktop.update

enum class DesktopUpdateArchitecture(val wireName: String) {
    ARM64("arm64"),
    X86_64("x86_64"),
}
