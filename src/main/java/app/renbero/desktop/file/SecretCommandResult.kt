/*
 * Pairs a command's exit code with its captured output text.
 */
package app.renbero.desktop.file

data class SecretCommandResult(val exitCode: Int, val output: String)
