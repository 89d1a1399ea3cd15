package app.renbero.desktop.update

import java.time.Duration

/** Platform-specific OS tools are invoked only through this bounded, argument-vector boundary. */
fun interface DesktopCommandRunner {
    /** @param command complete executable vector and arguments, never shell code. */
    fun run(command: List<String>, timeout: Duration): DesktopCommandResult
}
