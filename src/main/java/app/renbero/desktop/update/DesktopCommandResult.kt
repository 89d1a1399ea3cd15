/*
 * Holds the outcome of one command run, including its timeout and truncation flags.
 */
package app.renbero.desktop.update

data class DesktopCommandResult(
    val exitCode: Int,
    val output: String,
    val timedOut: Boolean,
    val outputTruncated: Boolean,
)
