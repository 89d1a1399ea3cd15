/*
 * Filters local messages to those whose lowercased text contains every query word as a substring,
 * so "cat" also finds "concatenate", then sorts the matches and trims them to the limit.
 */
package app.renbero.shared.chat

import java.util.Locale

/** One message as the local search sees it. */
data class LocalConversationSearchItem(
    val messageId: String,
    val timestampMs: Long,
    val text: String,
    val deletedForEveryone: Boolean,
)

/**
 * Searches the messages held on this device; nothing leaves it. A message matches when its text
 * holds every word of the query, ignoring case. Messages deleted for everyone never match.
 */
object LocalConversationSearch {
    /** Newest first, at most [limit] items; a blank query finds nothing. */
    fun search(items: List<LocalConversationSearchItem>, query: String, limit: Int): List<LocalConversationSearchItem> {
        // Root-locale lowercasing keeps matching the same whatever the device language is.
        // Splitting can leave empty pieces where the query starts or ends with spaces; the filter
        // drops them, so "  Hi  there " gives ["hi", "there"].
        val words = query.lowercase(Locale.ROOT).split(Regex("\\s+")).filter(String::isNotEmpty)
        if (words.isEmpty() || limit <= 0) return emptyList()
        // When timestamps tie, the order falls back to ascending message id, so results with the
        // same time keep a stable order.
        return items
            .filter { item -> !item.deletedForEveryone && item.text.lowercase(Locale.ROOT).let { text -> words.all(text::contains) } }
            .sortedWith(compareByDescending<LocalConversationSearchItem> { it.timestampMs }.thenBy { it.messageId })
            .take(limit)
    }
}
