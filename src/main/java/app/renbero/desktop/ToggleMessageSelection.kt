/*
 * Toggles one message in the selection. Its id is removed if present and added otherwise. A new
 * set is always assigned rather than changed in place, so the state holder sees a new value.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.chat.DesktopChatMessage

internal class ToggleMessageSelection(
    private val message: DesktopChatMessage,
    private val selectedMessageIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedMessageIds.value =
            if (selectedMessageIds.value.contains(message.messageIdHex))
                selectedMessageIds.value - message.messageIdHex
            else
                selectedMessageIds.value + message.messageIdHex
    }
}
