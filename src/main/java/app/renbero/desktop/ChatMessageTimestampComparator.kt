/*
 * Orders chat messages by timestampMs, oldest first; messages with equal timestamps compare as
 * equal.
 */
package app.renbero.desktop

import app.renbero.desktop.chat.DesktopChatMessage

internal class ChatMessageTimestampComparator : Comparator<DesktopChatMessage> {
    override fun compare(
        left: DesktopChatMessage,
        right: DesktopChatMessage
    ): Int = compareValues(left.timestampMs, right.timestampMs)
}
