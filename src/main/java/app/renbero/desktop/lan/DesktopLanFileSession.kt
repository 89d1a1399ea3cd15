package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferSession
import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.StructuredChatTextCodec
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileTransferMessage
import app.renbero.shared.lan.LanApplicationCodec
import app.renbero.shared.lan.LanApplicationMessage
import app.renbero.shared.lan.LanChatCodec
import app.renbero.shared.lan.LanChatMessage
import app.renbero.shared.media.MediaAttachmentDescriptor
import java.io.Closeable
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Runs the application layer over one DesktopLanConnection. Each side sends a signed proof of its
 * signing key, and both users confirm the pairing SAS; file, chat and circle frames are sent or
 * accepted only after both confirmations. Incoming frames are handled on the single daemon thread
 * that start() creates. Any rejected frame throws there, ends the loop and reaches onError unless
 * the session was already closed. The Boolean callbacks report whether the host stored the item,
 * and false makes the frame fail instead of being acknowledged.
 */
class DesktopLanFileSession(
private val connection: DesktopLanConnection,
private val identity: DesktopLanIdentity,
private val files: DesktopFilePreparer,
private val onIncomingOffer: (FileOffer, DesktopLanFileSession) -> Unit = { _, _ -> },
private val onProgress: (DesktopLanTransferProgress) -> Unit = {},
private val onCompleted: (String, Boolean) -> Unit = { _, _ -> },
private val onIncomingText: (LanChatMessage.Text) -> Boolean = { true },
private val onIncomingAction: (ByteArray) -> Boolean = { false },
private val onChatAck: (LanChatMessage.Ack) -> Unit = {},
private val onIncomingCircle: (ByteArray, DesktopLanFileSession) -> Boolean = { _, _ -> false },
private val onAuthenticated: (DesktopLanFileSession) -> Unit = {},
private val onError: (Exception) -> Unit = {},
trustedRemoteSigningPublicKey: ByteArray? = null,
) : Closeable {
// These flags are atomic because start, confirmPairing and close run on caller threads while the
// receive thread updates confirmation and authentication state.
private val started = AtomicBoolean(false)
private val closed = AtomicBoolean(false)
// The local flag is set when our signed SAS confirmation has been sent, and the remote flag when
// the peer's verified confirmation arrives; authenticated turns true once both are set.
private val localPairingConfirmed = AtomicBoolean(false)
private val remotePairingConfirmed = AtomicBoolean(false)
private val authenticated = AtomicBoolean(false)
// The caller's key is copied so later writes to their array cannot change it, and any size other
// than 32 bytes is rejected; when present, the peer's proven key must equal it and pairing is
// confirmed automatically.
private val trustedRemoteSigningPublicKey: ByteArray? = trustedRemoteSigningPublicKey?.let { key ->
    val copy = key.copyOf()
    require(copy.size == 32) {
        "trusted LAN signing key must be Ed25519 public-key sized"
    }
    copy
}

// It is written by the receive thread in handleIdentity and read by callers and the transfer
// verifier, hence @Volatile; it stays null until a valid identity proof arrives.
@Volatile
private var remoteSigningPublicKey: ByteArray? = null

val pairingSas: String get() = connection.pairingSas
val isAuthenticated: Boolean get() = authenticated.get()
val peerIdHex: String get() = connection.remotePeerId.toHex()
val remoteNoiseFingerprint: String get() = connection.remoteFingerprint
// Both getters return null until mutual confirmation and hand out copies, so callers cannot alter
// the keys held here.
fun authenticatedRemoteSigningPublicKey(): ByteArray? = takeIf { authenticated.get() }
    ?.remoteSigningPublicKey?.copyOf()
fun authenticatedRemoteNoisePublicKey(): ByteArray? = takeIf { authenticated.get() }
    ?.connection?.remoteNoisePublicKey?.copyOf()

// The transfer is built on first use; its verifier answers false while no remote key is known, and
// its send reports true once connection.send returns.
private val transfer: DesktopFileTransferSession by lazy {
    DesktopFileTransferSession(
        localPeerId = identity.peerId,
        remotePeerId = connection.remotePeerId,
        sign = identity::sign,
        verifyRemote = { data, signature ->
            remoteSigningPublicKey?.let { identity.verify(it, data, signature) } ?: false
        },
        files = files,
        send = { message ->
            connection.send(LanApplicationCodec.file(FileProtocolCodec.encode(message)))
            true
        },
        onIncomingOffer = { offer ->
            onIncomingOffer(offer, this)
            true
        },
        onProgress = { progress ->
            onProgress(
                DesktopLanTransferProgress(
                    progress.fileIdHex,
                    progress.storedChunks,
                    progress.chunkCount,
                    progress.incoming,
                    progress.paused,
                ),
            )
        },
        onCompleted = onCompleted,
    )
}

// compareAndSet makes repeated calls no-ops, and the identity proof goes out before the receive
// loop starts, so the peer can learn our key before any confirmation from us.
fun start() {
    if (!started.compareAndSet(false, true)) return
    sendIdentityProof()
    thread(
        isDaemon = true,
        name = "renbero-lan-file-${connection.remotePeerId.toHex().take(8)}",
    ) {
        try {
            // closed is checked before each receive; an exception after close() is dropped, while
            // any other exception, including a require failure in a handler, goes to onError and
            // ends the thread.
            while (!closed.get()) {
                handleApplication(connection.receive())
            }
        } catch (error: Exception) {
            if (!closed.get()) onError(error)
        }
    }
}

fun offer(
    prepared: PreparedDesktopFile,
    detectedMime: String = "application/octet-stream",
    media: MediaAttachmentDescriptor? = null,
): FileOffer {
    // offer, sendText, sendAction and sendCircle share this guard, so calling them before both
    // devices confirm throws IllegalStateException.
    check(started.get() && !closed.get() && authenticated.get()) {
        "LAN pairing is not confirmed on both devices"
    }
    return transfer.offer(prepared, detectedMime, media)
}

fun sendText(
    messageId: ByteArray,
    text: String,
    timestampMs: Long,
): LanChatMessage.Text {
    check(started.get() && !closed.get() && authenticated.get()) {
        "LAN pairing is not confirmed on both devices"
    }
    // The signature covers this copy with an empty signature field, and handleChat rebuilds the
    // same empty-signature form to verify it.
    val unsigned = LanChatMessage.Text(
        messageId = messageId,
        senderPeerId = identity.peerId,
        recipientPeerId = connection.remotePeerId,
        timestampMs = timestampMs,
        text = text,
        signature = ByteArray(0),
    )
    val signed = unsigned.copy(
        signature = identity.sign(LanChatCodec.encodeForSigning(unsigned)),
    )
    connection.send(LanApplicationCodec.chat(LanChatCodec.encode(signed)))
    return signed
}

fun sendAction(encodedAction: ByteArray): Boolean {
    check(started.get() && !closed.get() && authenticated.get()) {
        "LAN pairing is not confirmed on both devices"
    }
    // This returns false instead of throwing when the action does not decode or is not from this
    // device to this peer; messageId reuses the action's eventId, so the peer's ack names that
    // event.
    val action = ChatActionCodec.decode(encodedAction) ?: return false
    if (!action.actorPeerId.contentEquals(identity.peerId) ||
        !action.recipientPeerId.contentEquals(connection.remotePeerId)
    ) return false
    val unsigned = LanChatMessage.Action(
        messageId = action.eventId,
        senderPeerId = identity.peerId,
        recipientPeerId = connection.remotePeerId,
        timestampMs = action.timestampMs,
        encodedAction = encodedAction,
        signature = ByteArray(0),
    )
    val signed = unsigned.copy(
        signature = identity.sign(LanChatCodec.encodeForSigning(unsigned)),
    )
    connection.send(LanApplicationCodec.chat(LanChatCodec.encode(signed)))
    return true
}

fun sendCircle(encoded: ByteArray) {
    check(started.get() && !closed.get() && authenticated.get()) {
        "LAN pairing is not confirmed on both devices"
    }
    // Circle bytes get no extra signature at this layer; the receiver acknowledges them with the
    // first 16 bytes of their SHA-256 digest.
    connection.send(LanApplicationCodec.circle(encoded))
}

fun accept(fileId: FileId): Boolean {
    // Only accept checks authentication; the other incoming-transfer calls below delegate straight
    // to transfer.
    if (!authenticated.get()) return false
    return transfer.accept(fileId)
}
fun rejectIncoming(fileId: FileId): Boolean = transfer.rejectIncoming(fileId)
fun incomingPrepared(fileId: FileId): PreparedDesktopFile? = transfer.incomingPrepared(fileId)
fun incomingMedia(fileId: FileId) = transfer.incomingMedia(fileId)
fun isIncomingPaused(fileId: FileId): Boolean = transfer.isIncomingPaused(fileId)
fun pauseIncoming(fileId: FileId): Boolean = transfer.pauseIncoming(fileId)
fun resumeIncoming(fileId: FileId): Boolean = transfer.resumeIncoming(fileId)

/**
* Confirms the user-visible SAS and then signs the immutable Noise handshake
* transcript. The peer cannot replay an older confirmation because its
* signature is bound to this fresh handshake hash, local peer ID,
* remote peer ID, and this module's versioned domain-separation prefix.
*/
fun confirmPairing(enteredSas: String = connection.pairingSas): Boolean {
    // A wrong SAS, or a session that is not running, returns false without changing state.
    if (!started.get() || closed.get() || enteredSas != connection.pairingSas) return false
    // compareAndSet means the confirmation is signed and sent at most once. If the send throws,
    // the flag is reset so a later call can retry. Once it has succeeded, later calls only rerun
    // activateIfMutual and return true.
    if (localPairingConfirmed.compareAndSet(false, true)) {
        val input = pairingConfirmationInput(
            senderPeerId = connection.localPeerId,
            receiverPeerId = connection.remotePeerId,
            transcriptSha256 = connection.pairingTranscriptHash,
        )
        try {
            connection.send(
                LanApplicationCodec.pairingConfirmation(
                    transcriptSha256 = connection.pairingTranscriptHash,
                    signature = identity.sign(input),
                ),
            )
        } catch (error: Exception) {
            localPairingConfirmed.set(false)
            return false
        }
    }
    activateIfMutual()
    return true
}

private fun sendIdentityProof() {
    // The proof binds our signing key to both peer IDs under its own domain prefix, so it cannot
    // be replayed to another receiver or reused as a pairing confirmation.
    val input = identityProofInput(
        senderPeerId = identity.peerId,
        receiverPeerId = connection.remotePeerId,
        signingPublic = identity.signingPublicKey,
    )
    connection.send(
        LanApplicationCodec.identity(
            signingPublicKey = identity.signingPublicKey,
            proof = identity.sign(input),
        ),
    )
}

private fun handleApplication(raw: ByteArray) {
    // A frame that does not decode throws here, which ends the receive loop.
    val message = LanApplicationCodec.decode(raw)
        ?: throw IllegalStateException("invalid authenticated LAN application frame")
    when (message) {
        is LanApplicationMessage.Identity -> handleIdentity(message)
        is LanApplicationMessage.PairingConfirmation -> handlePairingConfirmation(message)
        is LanApplicationMessage.FileProtocol -> {
            // Both checks are needed: a key is required for signature checks, and authenticated
            // requires mutual SAS confirmation.
            require(remoteSigningPublicKey != null) {
                "peer sent file protocol before signing identity"
            }
            require(authenticated.get()) {
                "peer sent file protocol before mutual SAS confirmation"
            }
            handleFile(requireNotNull(FileProtocolCodec.decode(message.encoded)))
        }
        is LanApplicationMessage.ChatProtocol -> {
            require(remoteSigningPublicKey != null) {
                "peer sent chat protocol before signing identity"
            }
            require(authenticated.get()) {
                "peer sent chat protocol before mutual SAS confirmation"
            }
            handleChat(requireNotNull(LanChatCodec.decode(message.encoded)))
        }
        is LanApplicationMessage.CircleProtocol -> {
            require(remoteSigningPublicKey != null) { "Circle object arrived before identity proof" }
            require(authenticated.get()) { "Circle object arrived before mutual SAS confirmation" }
            // The host receives a copy, and an ack is sent only after it returns true.
            require(onIncomingCircle(message.encoded.copyOf(), this)) {
                "Circle object was not accepted"
            }
            // Circle objects are acknowledged by the first 16 bytes of their SHA-256 digest.
            sendChatAck(MessageDigest.getInstance("SHA-256").digest(message.encoded).copyOf(16))
        }
    }
}

private fun handleChat(message: LanChatMessage) {
    // Sender and recipient must be the two ends of this Noise connection, so a message signed for
    // another pair of peers is refused.
    require(message.senderPeerId.contentEquals(connection.remotePeerId)) {
        "LAN chat sender does not match Noise peer"
    }
    require(message.recipientPeerId.contentEquals(connection.localPeerId)) {
        "LAN chat recipient does not match local peer"
    }
    // Example: with now = 1,000,000,000,000 ms, timestamps from 997,408,000,000 (30 days earlier)
    // through 1,000,000,300,000 (5 minutes later) pass, both ends inclusive.
    val now = System.currentTimeMillis()
    require(
        message.timestampMs <= now + MAX_FUTURE_SKEW_MS &&
            message.timestampMs >= now - MAX_CHAT_AGE_MS,
    ) { "LAN chat timestamp is outside the accepted window" }
    // Each variant is rebuilt with an empty signature, which is the form the sender signed in
    // sendText, sendAction and sendChatAck.
    val unsigned = when (message) {
        is LanChatMessage.Text -> message.copy(signature = ByteArray(0))
        is LanChatMessage.Ack -> message.copy(signature = ByteArray(0))
        is LanChatMessage.Action -> message.copy(signature = ByteArray(0))
        is LanChatMessage.StructuredText -> message.copy(signature = ByteArray(0))
    }
    require(identity.verify(
        requireNotNull(remoteSigningPublicKey),
        LanChatCodec.encodeForSigning(unsigned),
        message.signature,
    )) { "invalid LAN chat signature" }
    // Text, Action and StructuredText are acked only after their callback returns true; an
    // incoming Ack is not answered, so acks never bounce back and forth.
    when (message) {
        is LanChatMessage.Text -> {
            require(onIncomingText(message)) {
                "authenticated LAN text was not durably committed"
            }
            sendChatAck(message.messageId)
        }
        is LanChatMessage.Ack -> onChatAck(message)
        is LanChatMessage.Action -> {
            // The inner action signature is checked with the same remote key as the envelope, so
            // the action itself must also be signed by this peer.
            val action = requireNotNull(ChatActionCodec.decode(message.encodedAction))
            require(identity.verify(
                requireNotNull(remoteSigningPublicKey),
                ChatActionCodec.encodeForSigning(action.copy(signature = ByteArray(0))),
                action.signature,
            )) { "invalid inner chat action signature" }
            require(onIncomingAction(message.encodedAction.copyOf())) {
                "authenticated LAN action was not durably committed"
            }
            sendChatAck(message.messageId)
        }
        is LanChatMessage.StructuredText -> {
            // The callback gets a plain Text holding only the decoded text plus the envelope
            // fields and outer signature.
            val text = requireNotNull(StructuredChatTextCodec.decode(message.encodedText))
            require(
                onIncomingText(
                    LanChatMessage.Text(
                        message.messageId,
                        message.senderPeerId,
                        message.recipientPeerId,
                        message.timestampMs,
                        text.text,
                        message.signature,
                    ),
                ),
            ) { "authenticated LAN structured text was not durably committed" }
            sendChatAck(message.messageId)
        }
    }
}

private fun sendChatAck(messageId: ByteArray) {
    // Acks are signed like other chat messages and stamped with the current time, so they fall
    // inside the peer's timestamp window.
    val unsigned = LanChatMessage.Ack(
        messageId = messageId,
        senderPeerId = identity.peerId,
        recipientPeerId = connection.remotePeerId,
        timestampMs = System.currentTimeMillis(),
        signature = ByteArray(0),
    )
    val signed = unsigned.copy(
        signature = identity.sign(LanChatCodec.encodeForSigning(unsigned)),
    )
    connection.send(LanApplicationCodec.chat(LanChatCodec.encode(signed)))
}

private fun handleIdentity(message: LanApplicationMessage.Identity) {
    // The roles are the reverse of sendIdentityProof, remote as sender and local as receiver, so
    // this rebuilds exactly what the peer signed.
    val input = identityProofInput(
        senderPeerId = connection.remotePeerId,
        receiverPeerId = connection.localPeerId,
        signingPublic = message.signingPublicKey,
    )
    // The proof is checked against the key it announces, which shows the peer holds the matching
    // private key.
    require(identity.verify(message.signingPublicKey, input, message.proof)) {
        "invalid LAN signing-key proof"
    }
    // Once a key is known, any later Identity frame must repeat it; the same rule applies against
    // the key given to the constructor.
    remoteSigningPublicKey?.let { current ->
        require(current.contentEquals(message.signingPublicKey)) {
            "LAN signing identity changed"
        }
    }
    trustedRemoteSigningPublicKey?.let { trusted ->
        require(trusted.contentEquals(message.signingPublicKey)) {
            "trusted LAN signing identity changed"
        }
    }
    remoteSigningPublicKey = message.signingPublicKey.copyOf()
    // With a key given to the constructor, a matching identity counts as local confirmation, and
    // our signed confirmation is sent without the user entering the SAS.
    if (trustedRemoteSigningPublicKey != null) confirmPairing(connection.pairingSas)
}

private fun handlePairingConfirmation(
    message: LanApplicationMessage.PairingConfirmation,
) {
    // The transcript hash carried in the frame must match ours, and the signature is then checked
    // over our own copy of it.
    require(message.transcriptSha256.contentEquals(connection.pairingTranscriptHash)) {
        "LAN pairing confirmation transcript mismatch"
    }
    // A confirmation that arrives before the identity proof throws instead of waiting, which ends
    // the session.
    val signingKey = remoteSigningPublicKey
        ?: throw IllegalArgumentException("pairing confirmation arrived before identity proof")
    val input = pairingConfirmationInput(
        senderPeerId = connection.remotePeerId,
        receiverPeerId = connection.localPeerId,
        transcriptSha256 = connection.pairingTranscriptHash,
    )
    require(identity.verify(signingKey, input, message.signature)) {
        "invalid LAN pairing confirmation"
    }
    remotePairingConfirmed.set(true)
    activateIfMutual()
}

private fun activateIfMutual() {
    // compareAndSet makes onAuthenticated fire exactly once, even if the local and remote
    // confirmation paths finish at the same moment.
    if (localPairingConfirmed.get() && remotePairingConfirmed.get() &&
        authenticated.compareAndSet(false, true)
    ) {
        onAuthenticated(this)
    }
}

private fun handleFile(message: FileTransferMessage) {
    // A false result from the transfer is turned into an exception, which closes the receive loop.
    if (!transfer.receive(message)) {
        throw IllegalArgumentException("authenticated FILE state transition was rejected")
    }
}

override fun close() {
    // Only the first close reaches the connection, and closed is set first, so an error from the
    // blocked receive is then dropped.
    if (closed.compareAndSet(false, true)) connection.close()
}

private companion object {
    /**
     * Separate domain strings keep an identity proof from verifying as a pairing confirmation, and
     * the reverse.
     */
    val IDENTITY_PROOF_DOMAIN = "RenbeRo LAN signing identity v1".encodeToByteArray()
    val PAIRING_CONFIRMATION_DOMAIN = "RenbeRo LAN SAS confirmation v1".encodeToByteArray()
    /**
     * 5L * 60L * 1_000L is 300,000 ms (five minutes) of allowed clock lead; the next constant is
     * 2,592,000,000 ms (thirty days) of maximum message age.
     */
    const val MAX_FUTURE_SKEW_MS = 5L * 60L * 1_000L
    const val MAX_CHAT_AGE_MS = 30L * 24L * 60L * 60L * 1_000L

    /**
     * The buffer is sized for 8-byte peer IDs and a 32-byte key or hash; longer inputs make put
     * throw BufferOverflowException.
     */
    fun identityProofInput(
        senderPeerId: ByteArray,
        receiverPeerId: ByteArray,
        signingPublic: ByteArray,
    ): ByteArray = ByteBuffer
        .allocate(IDENTITY_PROOF_DOMAIN.size + 8 + 8 + 32)
        .put(IDENTITY_PROOF_DOMAIN)
        .put(senderPeerId)
        .put(receiverPeerId)
        .put(signingPublic)
        .array()

    fun pairingConfirmationInput(
        senderPeerId: ByteArray,
        receiverPeerId: ByteArray,
        transcriptSha256: ByteArray,
    ): ByteArray = ByteBuffer
        .allocate(PAIRING_CONFIRMATION_DOMAIN.size + 8 + 8 + 32)
        .put(PAIRING_CONFIRMATION_DOMAIN)
        .put(senderPeerId)
        .put(receiverPeerId)
        .put(transcriptSha256)
        .array()
}

}

/**
 * Each byte becomes two lowercase hex digits, so -1 gives "ff"; the thread name uses the first 8
 * digits, which is 4 bytes of the peer ID.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * This gives the FileId's raw bytes in the same hex form.
 */
private fun FileId.key(): String = copyBytes().toHex()
