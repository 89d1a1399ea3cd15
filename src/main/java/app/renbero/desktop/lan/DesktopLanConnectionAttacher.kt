/*
 * Passes each connection it is invoked with to the runtime's attach method, so attaching can be
 * handed around as a function.
 */
package app.renbero.desktop.lan

internal class DesktopLanConnectionAttacher(private val runtime: DesktopLanRuntime) : (DesktopLanConnection) -> Unit {
    override fun invoke(connection: DesktopLanConnection) {
        runtime.attach(connection)
    }
}
