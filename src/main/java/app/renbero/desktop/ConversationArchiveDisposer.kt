/*
 * Closes the conversation archive store when the Compose effect is disposed. If the store failed
 * to open, nothing is closed.
 */
package app.renbero.desktop

import androidx.compose.runtime.DisposableEffectResult

import app.renbero.desktop.chat.DesktopConversationArchiveStore

internal class ConversationArchiveDisposer(
    private val conversationArchiveStore: Result<DesktopConversationArchiveStore>
) : DisposableEffectResult {
    override fun dispose() {
        conversationArchiveStore.getOrNull()?.close()
    }
}
