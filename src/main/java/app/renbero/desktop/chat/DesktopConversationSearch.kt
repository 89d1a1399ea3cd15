/*
 * Wraps messages as shared search items, runs the shared search, and maps the returned ids back to
 * the original messages.
 */
package app.renbero.desktop.chat

import app.renbero.shared.chat.LocalConversationSearch
import app.renbero.shared.chat.LocalConversationSearchItem

fun searchDesktopConversation(
    messages: List<DesktopChatMessage>,
    query: String,
    limit: Int = 50,
): List<DesktopChatMessage> {
    // With duplicate ids the last message wins; results with no matching id are dropped by
    // mapNotNull.
    val byId = messages.associateBy { it.messageIdHex }
    val items = messages.map { message ->
        LocalConversationSearchItem(
            messageId = message.messageIdHex,
            timestampMs = message.timestampMs,
            text = message.text,
            deletedForEveryone = message.deletedForEveryone,
        )
    }
    return LocalConversationSearch.search(items, query, limit).mapNotNull { byId[it.messageId] }
}
