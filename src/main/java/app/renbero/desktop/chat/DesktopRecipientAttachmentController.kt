/*
 * Takes one chosen file to a send route for a peer: it normalizes the peer id, prepares the file
 * with progress, binds it to the peer, then plans and dispatches it over LAN, BLE or a queue.
 * Every I/O step is an injected function, so this class only decides order and outcome. Once a
 * prepared file exists, each return other than Ready first discards it, so a rejected or failed
 * attempt does not keep the file.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.desktop.lan.DesktopAttachmentTrustState
import java.io.File

class DesktopRecipientAttachmentController(
    private val prepare: (File, (Long, Long) -> Unit) -> PreparedDesktopFile,
    private val bind: (PreparedDesktopFile, String) -> PreparedDesktopFile,
    private val discard: (PreparedDesktopFile) -> Boolean,
    private val trust: (String) -> DesktopAttachmentTrustState,
    private val routeFacts: (String, DesktopAttachmentTrustState) -> DesktopChatAttachmentFacts,
    private val offerLan: (String, PreparedDesktopFile) -> Boolean,
    private val offerBle: (String, PreparedDesktopFile) -> Boolean,
    private val queue: (String, PreparedDesktopFile) -> Boolean,
) {
    fun attach(
        peerIdHex: String,
        file: File?,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): DesktopRecipientAttachmentResult {
        if (file == null) return DesktopRecipientAttachmentResult.Cancelled

        // An id that does not normalize is rejected as UNTRUSTED without asking trust.
        val peerHex = normalizeAttachmentPeerId(peerIdHex)
            ?: return DesktopRecipientAttachmentResult.Rejected(DesktopAttachmentTrustState.UNTRUSTED)
        // Trust is re-checked after every slow step, since it may change meanwhile.
        rejectIfNeeded(trust(peerHex))?.let { return it }

        val prepared = try {
            // Nothing exists to discard yet, so a failure here simply becomes Failed.
            prepare(file, onProgress)
        } catch (error: Exception) {
            return DesktopRecipientAttachmentResult.Failed(error.message ?: "подготовка файла не выполнена")
        }

        rejectIfNeeded(trust(peerHex))?.let { rejected ->
            discard(prepared)
            return rejected
        }

        val bound = try {
            // If binding throws, the unbound prepared file is the one discarded.
            bind(prepared, peerHex)
        } catch (error: Exception) {
            discard(prepared)
            return DesktopRecipientAttachmentResult.Failed(error.message ?: "получатель файла не закреплён")
        }

        // This single reading feeds the route facts and any Rejected from a blocked or untrusted
        // plan.
        val finalTrust = trust(peerHex)
        rejectIfNeeded(finalTrust)?.let { rejected ->
            discard(bound)
            return rejected
        }

        val facts = routeFacts(peerHex, finalTrust)
        val dispatch = dispatchDesktopChatAttachment(
            plan = planDesktopChatAttachment(facts),
            offerLan = { exactPeerHex -> offerLan(exactPeerHex, bound) },
            offerBle = { exactPeerHex -> offerBle(exactPeerHex, bound) },
            queue = { exactPeerHex ->
                if (trust(exactPeerHex) != DesktopAttachmentTrustState.TRUSTED) false else queue(exactPeerHex, bound)
            },
        )
        if (dispatch.outcome in setOf(
                DesktopChatAttachmentOutcome.REJECTED_BLOCKED,
                DesktopChatAttachmentOutcome.REJECTED_UNTRUSTED,
            )
        ) {
            discard(bound)
            return DesktopRecipientAttachmentResult.Rejected(finalTrust)
        }
        // A waiting plan is kept only if the peer is still trusted. Trust is read again for the
        // Rejected, so its state can differ from the one just tested.
        if (dispatch.outcome == DesktopChatAttachmentOutcome.WAITING &&
            trust(peerHex) != DesktopAttachmentTrustState.TRUSTED
        ) {
            discard(bound)
            return DesktopRecipientAttachmentResult.Rejected(trust(peerHex))
        }
        if (dispatch.outcome == DesktopChatAttachmentOutcome.QUEUE_FAILED) {
            discard(bound)
            return DesktopRecipientAttachmentResult.Failed("зашифрованный файл не зарегистрирован в очереди")
        }
        return DesktopRecipientAttachmentResult.Ready(bound, dispatch)
    }

    private fun rejectIfNeeded(state: DesktopAttachmentTrustState): DesktopRecipientAttachmentResult.Rejected? =
        if (state == DesktopAttachmentTrustState.TRUSTED) null else DesktopRecipientAttachmentResult.Rejected(state)
}
