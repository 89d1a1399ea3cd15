/*
 * Stages of the ACK replay scenario, each tied to its exact command-line spelling. Parse rejects
 * any other text.
 */
package app.renbero.desktop.field

internal enum class DesktopBleAckReplayStage(
  val cliValue: String,
) {
  NONE("none"),
  DROP("drop"),
  RESUME("resume"),
  ;

  companion object {
    fun parse(raw: String): DesktopBleAckReplayStage =
      entries.singleOrNull { it.cliValue == raw }
        ?: error("invalid ACK replay stage")
  }
}
