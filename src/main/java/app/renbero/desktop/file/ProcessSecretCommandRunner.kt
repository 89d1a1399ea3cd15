/*
 * Runs an external command as a child process, optionally writes text to its standard input, and
 * packs the exit code and merged stdout/stderr text into a SecretCommandResult. Timeouts and
 * thrown exceptions both become exit code -1 with a message.
 */
package app.renbero.desktop.file

import java.time.Duration
import java.util.concurrent.TimeUnit

class ProcessSecretCommandRunner(
    private val timeout: Duration = Duration.ofSeconds(10),
) : SecretCommandRunner {
    override fun run(command: List<String>, input: String?): SecretCommandResult = try {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Closing the writer signals end of input, even when input is null.
        process.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
            input?.let { writer.write(it) }
        }
        // On timeout the output is never read, and the process is forcibly killed.
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            SecretCommandResult(exitCode = -1, output = "command timed out")
        } else {
            SecretCommandResult(
                exitCode = process.exitValue(),
                output = process.inputStream.bufferedReader(Charsets.UTF_8).readText(),
            )
        }
    } catch (error: Exception) {
        // This covers a failed start too, such as a missing executable.
        SecretCommandResult(exitCode = -1, output = error.message ?: "command failed")
    }
}
