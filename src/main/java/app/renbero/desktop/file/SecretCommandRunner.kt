/*
 * Runs a command, optionally piping input text, and returns its result.
 */
package app.renbero.desktop.file

interface SecretCommandRunner {
    fun run(command: List<String>, input: String? = null): SecretCommandResult
}
