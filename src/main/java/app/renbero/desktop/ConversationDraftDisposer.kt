/*
 * Closes the draft store when the Compose effect is disposed. A failed Result holds no store, so
 * nothing is closed.
 */
package app.renbero.desktop

import androidx.compose.runtime.DisposableEffectResult

import app.renbero.desktop.chat.DesktopConversationDraftStore

internal class ConversationDraftDisposer(
    private val conversationDraftStore: Result<DesktopConversationDraftStore>
) : DisposableEffectResult {
    override fun dispose() {
        conversationDraftStore.getOrNull()?.close()
    }
}
