/*
 * Orders messages by timestamp, oldest first; equal timestamps compare as equal.
 */
package app.renbero.desktop.circle

class OpenedMessagesComparator: Comparator<DesktopCircleMessage> {override fun compare(a:DesktopCircleMessage,b:DesktopCircleMessage) = compareValues(a.timestampMs,b.timestampMs)}
