/*
 * Holds a stored chat action as bytes; event decodes them on every access and throws when the
 * decode returns null.
 */
package app.renbero.desktop.chat

import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent

internal data class StoredDesktopAction(val encoded:ByteArray,val delivered:Boolean){val event:ChatActionEvent get()= requireNotNull(ChatActionCodec.decode(encoded)) }
