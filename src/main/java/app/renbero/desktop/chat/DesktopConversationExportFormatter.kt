/*
 * Builds a plain-text transcript of one conversation: a header naming the peer and warning that
 * the copy is unencrypted, then one line per message with its ISO-8601 UTC instant and sender
 * label. Input size is checked before building, and the finished text is checked against the
 * character cap afterwards.
 */
package app.renbero.desktop.chat

import java.time.Instant

object DesktopConversationExportFormatter {
    const val MAX_MESSAGES: Int = 500
    const val MAX_TEXT_CHARS: Int = 1_000_000

    fun format(
        conversationName: String,
        messages: List<DesktopChatMessage>,
        ownLabel: String = "Me",
    ): String {
        require(messages.isNotEmpty()) { "conversation is empty" }
        require(messages.size <= MAX_MESSAGES) { "too many messages" }
        val peer = conversationName.cleanLabel()
        val self = ownLabel.cleanLabel()
        return buildString {
            appendLine("RenbeRo conversation: $peer")
            appendLine("Exported copy is not protected by RenbeRo encryption.")
            appendLine()
            // sortedBy is stable, so messages with equal timestamps keep their input order.
            messages.sortedBy { it.timestampMs }.forEach { message ->
                append('[')
                append(Instant.ofEpochMilli(message.timestampMs))
                append("] ")
                append(if (message.outgoing) self else peer)
                append(": ")
                appendLine(message.text.cleanText())
            }
        }.also { exported ->
            require(exported.length <= MAX_TEXT_CHARS) { "export is too large" }
        }
    }

    /**
     * Labels lose control characters, are trimmed and cut to 80 chars, and fall back to "Unknown"
     * if nothing is left.
     */
    private fun String.cleanLabel(): String =
        filterNot { it.code < 0x20 || it.code == 0x7F }
            .trim()
            .take(80)
            .ifEmpty { "Unknown" }

    /**
     * CRLF is replaced first so it becomes one newline, not two.
     */
    private fun String.cleanText(): String =
        replace("\r\n", "\n")
            .replace('\r', '\n')
            .filter { it == '\n' || it == '\t' || (it.code >= 0x20 && it.code != 0x7F) }
            .trim()
}
