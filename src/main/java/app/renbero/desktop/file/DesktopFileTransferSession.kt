/*
 * Runs one side of the FILE transfer protocol with a single remote peer. Incoming and outgoing
 * transfers are kept in maps keyed by the hex file id. receive dispatches peer messages by type.
 * Outgoing work starts with offer; incoming work starts with the peer's offer followed by accept;
 * after a restart, restoreIncoming and restoreOutgoing refill the maps. Chunks are pulled one at a
 * time: each stored chunk triggers a FileWant for the next missing one until finishIncoming
 * verifies and acknowledges the file. Offers and media go through the persistence, while chunk
 * storage, keys and verification go through DesktopFilePreparer.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.ChunkRange
import app.renbero.shared.file.FileAccept
import app.renbero.shared.file.FileAck
import app.renbero.shared.file.FileAckStatus
import app.renbero.shared.file.FileCancel
import app.renbero.shared.file.FileChunk
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileKey
import app.renbero.shared.file.FileMedia
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileTransferMessage
import app.renbero.shared.file.FileWant
import app.renbero.shared.media.MediaAttachmentDescriptor
import java.util.concurrent.ConcurrentHashMap

/**
 * Desktop peer controller for the FILE_* transfer protocol.
 *
 * The session sends a signed [FileOffer] first. The content key follows in a
 * [FileKey] only after the peer sends FILE_ACCEPT. Ciphertext moves only
 * through FILE_WANT/FILE_CHUNK pull requests.
 */
class DesktopFileTransferSession(
    localPeerId: ByteArray,
    remotePeerId: ByteArray,
    private val sign: (ByteArray) -> ByteArray,
    private val verifyRemote: (ByteArray, ByteArray) -> Boolean,
    private val files: DesktopFilePreparer,
    private val send: (FileTransferMessage) -> Boolean,
    private val persistence: DesktopFileTransferPersistence =
        VolatileDesktopFileTransferPersistence,
    private val onIncomingOffer: (FileOffer) -> Boolean = { true },
    private val onProgress: (DesktopFileTransferProgress) -> Unit = {},
    private val onCompleted: (String, Boolean) -> Unit = { _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis
) {
    // The ids are copied, so later changes to the caller's arrays cannot alter the identities
    // checked in offers.
    private val localPeerId = localPeerId.copyOf()
    private val remotePeerId = remotePeerId.copyOf()
    // Keyed by FileId.key(), the lower-case hex of the file id; pausedIncoming and outgoing use
    // the same key.
    private val incoming = ConcurrentHashMap<String, Incoming>()
    private val outgoing = ConcurrentHashMap<String, Outgoing>()
    // Pause flags are kept apart from Incoming so that a pause set before the key arrives is
    // carried into persistIncoming. A flag stays until resume, finish, reject or cancel.
    private val pausedIncoming = ConcurrentHashMap.newKeySet<String>()

    init {
        // Peer ids must be 8 bytes, matching the 16 hex characters the state store requires.
        require(this.localPeerId.size == PEER_ID_BYTES)
        require(this.remotePeerId.size == PEER_ID_BYTES)
    }

    fun offer(
        prepared: PreparedDesktopFile,
        detectedMime: String = "application/octet-stream",
        media: MediaAttachmentDescriptor? = null
    ): FileOffer {
        require(prepared.direction == DesktopTransferDirection.OUTGOING) {
            "only outgoing prepared files can be offered"
        }
        // The offer stays valid for seven days from this clock reading.
        val issuedAt = clock()
        val withoutSignature = FileOffer(
            fileId = prepared.fileId,
            originDeviceId = localPeerId,
            displayName = prepared.displayName,
            detectedMime = detectedMime,
            byteCount = prepared.byteCount,
            chunkSize = prepared.chunkSize,
            chunkCount = prepared.chunkCount,
            issuedAtMs = issuedAt,
            expiresAtMs = issuedAt + OUTGOING_LIFETIME_MS,
            contentSha256 = prepared.contentSha256,
            originSignature = ByteArray(0)
        )
        // The signature is computed over encodeOfferForSigning of the unsigned offer, the same
        // function validateRemoteOffer applies to a received offer.
        val signed = withoutSignature.copy(
            originSignature = sign(FileProtocolCodec.encodeOfferForSigning(withoutSignature))
        )
        // The media check runs before anything is bound, saved or sent, so a mismatch throws with
        // no side effects.
        require(
            media == null ||
                (media.fileId == signed.fileId &&
                    media.detectedMime == signed.detectedMime)
        ) { "media descriptor does not match desktop file offer" }
        // Binding records the remote peer's hex id on the prepared file, and restoreOutgoing later
        // requires that same binding.
        val boundPrepared = files.bindOutgoingPeer(prepared, remotePeerId.hex())
        val state = Outgoing(signed, boundPrepared, media)
        val id = signed.fileId.key()
        // The offer is persisted before it is registered and sent, so a restart can restore any
        // offer the peer may already have seen.
        check(persistence.saveOutgoing(signed, media)) {
            "cannot persist outgoing FILE state"
        }
        check(outgoing.putIfAbsent(id, state) == null) {
            "file is already offered to this peer"
        }
        // If the transport refuses the offer, both the map entry and the persisted record are
        // withdrawn, so the same file can be offered again.
        if (!send(signed)) {
            outgoing.remove(id, state)
            persistence.removeOutgoing(signed.fileId)
            throw IllegalStateException("authenticated FILE transport did not accept the offer")
        }
        return signed
    }

    /**
     * Restores an outgoing offer and its prepared file after a restart.
     * Returns false when the offer, prepared file or media descriptor does
     * not match this session, or when the file is already tracked.
     */
    fun restoreOutgoing(
        offer: FileOffer,
        prepared: PreparedDesktopFile,
        media: MediaAttachmentDescriptor? = null
    ): Boolean = runCatching {
        // Only offers this device signed can be restored as outgoing; any failed require becomes
        // false through runCatching.
        require(offer.originDeviceId.contentEquals(localPeerId))
        require(
            prepared.direction == DesktopTransferDirection.OUTGOING &&
                !prepared.completed
        )
        // The prepared file must have been bound to this same remote peer by offer.
        require(prepared.boundPeerIdHex == remotePeerId.hex())
        requireMatches(offer, prepared)
        require(
            media == null ||
                (media.fileId == offer.fileId &&
                    media.detectedMime == offer.detectedMime)
        )
        // putIfAbsent makes a second restore of the same file return false without replacing the
        // tracked state.
        outgoing.putIfAbsent(
            offer.fileId.key(),
            Outgoing(offer, prepared, media)
        ) == null
    }.getOrDefault(false)

    /**
     * Restores an incoming offer and, if present, the partially received
     * prepared file. An offer-only restore is valid. Returns false when
     * validation fails or the file is already tracked.
     */
    fun restoreIncoming(
        offer: FileOffer,
        prepared: PreparedDesktopFile? = null,
        media: MediaAttachmentDescriptor? = null
    ): Boolean = runCatching {
        // Expired offers are still restored so that a partly or fully received file is not lost;
        // accept refuses them later with EXPIRED.
        validateRemoteOffer(offer, allowExpired = true)
        if (prepared != null) {
            require(prepared.direction == DesktopTransferDirection.INCOMING)
            require(prepared.boundPeerIdHex == remotePeerId.hex())
            requireMatches(offer, prepared)
        }
        require(
            media == null ||
                (media.fileId == offer.fileId &&
                    media.detectedMime == offer.detectedMime)
        )
        // A file whose chunks already verify on disk is restored as verified, so retries and
        // repeated chunks are answered with VERIFIED_COMPLETE instead of new requests.
        val verified = prepared != null && files.verifyComplete(prepared)
        val state = Incoming(offer, prepared, media, verified)
        // A pause persisted on the prepared file is carried back into the in-memory pause set.
        if (prepared?.pausedByUser == true) pausedIncoming.add(offer.fileId.key())
        incoming.putIfAbsent(offer.fileId.key(), state) == null
    }.getOrDefault(false)

    /** Accepts an incoming offer, reporting the storage budget and missing ranges. */
    fun accept(fileId: FileId): Boolean {
        // Only offers that were already received or restored can be accepted.
        val state = incoming[fileId.key()] ?: return false
        if (state.offer.expiresAtMs <= clock()) {
            send(FileAck(fileId, FileAckStatus.EXPIRED, 0L))
            return false
        }
        // The budget is compared with the whole file size, not with the bytes still missing.
        if (state.offer.byteCount > files.availableBytes()) {
            send(FileAck(fileId, FileAckStatus.QUOTA_EXCEEDED, 0L))
            return false
        }
        // Before the key arrives there is no prepared file, so a placeholder built from the offer
        // is used, only to ask for missing ranges.
        val prepared = state.prepared ?: placeholderPrepared(state.offer)
        // The sender side answers this in receiveAccept, with FileMedia if there is any and then
        // FileKey.
        return send(
            FileAccept(
                fileId = fileId,
                storageBudgetBytes = files.availableBytes(),
                missingRanges = files.missingRanges(prepared)
            )
        )
    }

    /**
     * Requests missing encrypted chunks from the file sender.
     * Already verified files are acknowledged again. User-paused downloads
     * remain paused.
     */
    fun retryIncoming(fileId: FileId): Boolean {
        val state = incoming[fileId.key()] ?: return false
        if (state.verified) {
            return send(
                FileAck(fileId, FileAckStatus.VERIFIED_COMPLETE, state.offer.byteCount)
            )
        }
        if (fileId.key() in pausedIncoming) return false
        // With no prepared file the key never arrived, so the offer is accepted again; otherwise
        // the next missing chunk is requested.
        return if (state.prepared == null) accept(fileId) else requestNext(state)
    }

    fun rejectIncoming(fileId: FileId): Boolean {
        val id = fileId.key()
        // The entry and its stored chunks are dropped first; if the persisted record cannot be
        // removed, no REJECTED ack is sent and false is returned.
        val state = incoming.remove(id) ?: return false
        state.prepared?.let(files::discard)
        pausedIncoming.remove(id)
        if (!persistence.removeIncoming(fileId)) return false
        return send(
            FileAck(
                fileId,
                FileAckStatus.REJECTED,
                0L
            )
        )
    }

    /**
     * Returns the prepared incoming file. A null value is normal for offers
     * whose content key has not arrived yet.
     */
    fun incomingPrepared(fileId: FileId): PreparedDesktopFile? =
        incoming[fileId.key()]?.prepared

    fun incomingMedia(fileId: FileId): MediaAttachmentDescriptor? =
        incoming[fileId.key()]?.media

    fun isIncomingPaused(fileId: FileId): Boolean =
        fileId.key() in pausedIncoming

    fun isIncomingVerified(fileId: FileId): Boolean =
        incoming[fileId.key()]?.verified == true

    fun pauseIncoming(fileId: FileId): Boolean {
        val id = fileId.key()
        val state = incoming[id] ?: return false
        // The pause is persisted on the prepared file when one exists; before the key arrives,
        // only the in-memory set records it.
        state.prepared?.let { state.prepared = files.persistPause(it, true) }
        pausedIncoming.add(id)
        publishProgress(state, paused = true)
        return true
    }

    fun resumeIncoming(fileId: FileId): Boolean {
        val id = fileId.key()
        val state = incoming[id] ?: return false
        // Resuming a transfer that is not paused returns false and sends nothing.
        if (!pausedIncoming.remove(id)) return false
        state.prepared?.let { state.prepared = files.persistPause(it, false) }
        publishProgress(state, paused = false)
        // Without a key there is nothing to request yet; receiveKey starts the chunk requests when
        // the key arrives.
        return if (state.prepared != null) requestNext(state) else true
    }

    /** Returns false for malformed or unauthorized messages; never throws for bad input. */
    fun receive(message: FileTransferMessage): Boolean = runCatching {
        // Each handler returns its own success value; a require failure or other exception inside
        // any handler is caught and reported as false.
        when (message) {
            is FileOffer -> receiveOffer(message)
            is FileAccept -> receiveAccept(message)
            is FileMedia -> receiveMedia(message)
            is FileKey -> receiveKey(message)
            is FileWant -> sendRequested(message)
            is FileChunk -> receiveChunk(message)
            is FileAck -> receiveAck(message)
            is FileCancel -> receiveCancel(message)
        }
    }.getOrDefault(false)

    private fun receiveOffer(offer: FileOffer): Boolean {
        // Expiry, origin and signature are checked before any state is created.
        validateRemoteOffer(offer)
        val id = offer.fileId.key()
        incoming[id]?.let { existing ->
            // A repeated offer is accepted only if it is byte-identical on the wire.
            return sameWireOffer(existing.offer, offer)
        }
        val state = Incoming(offer)
        // putIfAbsent stops a concurrent offer for the same id from slipping in between the lookup
        // and the insert.
        if (incoming.putIfAbsent(id, state) != null) return false
        // The user callback runs only after the record is saved; a refusal by either removes both
        // the entry and the record.
        if (!persistence.saveIncoming(offer, media = null) || !onIncomingOffer(offer)) {
            incoming.remove(id, state)
            persistence.removeIncoming(offer.fileId)
            return false
        }
        return true
    }

    private fun receiveAccept(accept: FileAccept): Boolean {
        val state = outgoing[accept.fileId.key()] ?: return false
        // For example, a 10,000-byte file offered against a 9,000-byte budget gets QUOTA_EXCEEDED
        // and no key, and the result is whether that ack was sent.
        if (accept.storageBudgetBytes < state.offer.byteCount) {
            return send(FileAck(accept.fileId, FileAckStatus.QUOTA_EXCEEDED, 0L))
        }
        // Media metadata goes first; if it cannot be sent, the content key is withheld.
        if (state.media != null && !send(FileMedia(accept.fileId, state.media))) {
            return false
        }
        return send(FileKey(accept.fileId, state.prepared.contentKey))
    }

    private fun receiveMedia(message: FileMedia): Boolean {
        val state = incoming[message.fileId.key()] ?: return false
        // The MIME type must match the signed offer. The descriptor is saved with the offer before
        // it is kept in memory, so a failed save leaves the old media in place.
        require(message.descriptor.detectedMime == state.offer.detectedMime) {
            "media descriptor MIME does not match desktop file offer"
        }
        if (!persistence.saveIncoming(state.offer, message.descriptor)) return false
        state.media = message.descriptor
        return true
    }

    private fun receiveKey(message: FileKey): Boolean {
        val state = incoming[message.fileId.key()] ?: return false
        if (state.prepared == null) {
            // The first key creates the prepared file on disk and carries over any pause made
            // while waiting for the key.
            state.prepared = files.persistIncoming(
                state.offer,
                message.contentKey,
                pausedByUser = message.fileId.key() in pausedIncoming
            )
        } else {
            // A repeated key is accepted only if it equals the stored one, so a resent FileKey
            // just lets the transfer continue.
            val prepared = state.prepared!!
            require(prepared.contentKey.contentEquals(message.contentKey)) {
                "FILE content key changed"
            }
        }
        // A zero-chunk file has nothing to request and is verified straight away.
        return if (state.offer.chunkCount == 0) finishIncoming(state) else requestNext(state)
    }

    private fun sendRequested(want: FileWant): Boolean {
        val state = outgoing[want.fileId.key()] ?: return false
        // Only the first chunk of the first requested range is served, which matches the
        // single-chunk requests requestNext sends; an empty range list returns false.
        val index = want.missingRanges.firstOrNull()?.startIndex ?: return false
        // For example, with 5 chunks, indices 0 through 4 are served and index 5 is refused.
        if (index !in 0 until state.prepared.chunkCount) return false
        // When readSealed yields null, nothing is sent and false is returned.
        val sealed = files.readSealed(state.prepared, index) ?: return false
        if (!send(FileChunk(want.fileId, index, sealed))) return false
        // Outgoing progress assumes chunks are pulled in order: serving index 3 reports 4 sent.
        onProgress(
            DesktopFileTransferProgress(
                fileIdHex = want.fileId.key(),
                storedChunks = index + 1,
                chunkCount = state.prepared.chunkCount,
                incoming = false
            )
        )
        return true
    }

    private fun receiveChunk(chunk: FileChunk): Boolean {
        val state = incoming[chunk.fileId.key()] ?: return false
        // Once a file is verified, any further chunk is answered by acknowledging completion again
        // instead of being stored.
        if (state.verified) {
            return send(
                FileAck(chunk.fileId, FileAckStatus.VERIFIED_COMPLETE, state.offer.byteCount)
            )
        }
        // Chunks that arrive before the key have nowhere to go and are refused.
        val prepared = state.prepared ?: return false
        // A duplicate chunk counts the same as a newly stored one, so a resent chunk still moves
        // the transfer forward.
        return when (files.storeIncomingChunk(prepared, chunk.chunkIndex, chunk.sealedBytes)) {
            is DesktopVaultPutResult.Stored,
            DesktopVaultPutResult.AlreadyPresent -> {
                // Progress counts present chunks, not the index just stored: with 10 chunks and 0
                // to 6 present, storing chunk 9 reports 8 of 10.
                val verified = files.presentIndices(prepared).size
                onProgress(
                    DesktopFileTransferProgress(
                        fileIdHex = chunk.fileId.key(),
                        storedChunks = verified,
                        chunkCount = prepared.chunkCount,
                        incoming = true
                    )
                )
                if (verified == prepared.chunkCount) {
                    finishIncoming(state)
                } else {
                    requestNext(state)
                }
            }
            DesktopVaultPutResult.QuotaExceeded -> {
                send(FileAck(chunk.fileId, FileAckStatus.QUOTA_EXCEEDED, 0L))
            }
            else -> {
                send(FileAck(chunk.fileId, FileAckStatus.REJECTED, 0L))
            }
        }
    }

    private fun requestNext(state: Incoming): Boolean {
        val prepared = state.prepared ?: return false
        // A paused transfer requests nothing until it is resumed.
        if (prepared.fileId.key() in pausedIncoming) return true
        // When no missing range is left, every chunk is present, so the file is finished instead.
        val missing = files.missingRanges(prepared).firstOrNull() ?: return finishIncoming(state)
        // Only one chunk is asked for at a time, and the next request follows its arrival in
        // receiveChunk; missing ranges starting at 4 request chunk 4 only.
        val requested = ChunkRange(missing.startIndex, 1)
        return send(FileWant(prepared.fileId, listOf(requested)))
    }

    private fun finishIncoming(state: Incoming): Boolean {
        var prepared = state.prepared ?: return false
        pausedIncoming.remove(prepared.fileId.key())
        // A finished transfer is no longer paused.
        if (prepared.pausedByUser) {
            prepared = files.persistPause(prepared, false)
            state.prepared = prepared
        }
        // verifyComplete checks the whole stored file; on failure REJECTED is sent with 0 bytes
        // and the state stays unverified.
        val verified = files.verifyComplete(prepared)
        val status = if (verified) {
            FileAckStatus.VERIFIED_COMPLETE
        } else {
            FileAckStatus.REJECTED
        }
        val byteCount = if (verified) prepared.byteCount else 0L
        val acknowledged = send(FileAck(prepared.fileId, status, byteCount))
        // onCompleted fires once, on the first verified ack that is sent successfully; later calls
        // resend the ack without notifying again.
        if (acknowledged && verified && !state.verified) {
            state.verified = true
            onCompleted(prepared.fileId.key(), true)
        }
        return acknowledged && verified
    }

    private fun receiveAck(ack: FileAck): Boolean {
        val id = ack.fileId.key()
        // An ack for an unknown file is tolerated unless it claims completion, which this side
        // cannot match to any offer.
        val state = outgoing[id] ?: return ack.status != FileAckStatus.VERIFIED_COMPLETE
        // Other statuses, such as REJECTED or QUOTA_EXCEEDED, leave the outgoing offer tracked so
        // it can still be served.
        if (ack.status == FileAckStatus.VERIFIED_COMPLETE) {
            // The receiver must report exactly the offered byte count; a mismatch throws, and
            // receive reports false without completing.
            require(ack.storedAndVerifiedBytes == state.prepared.byteCount) {
                "verified byte count mismatch"
            }
            // The prepared file is marked completed before the record is removed; if the removal
            // fails, the entry stays in the map and false is returned.
            state.prepared = files.persistCompleted(state.prepared)
            if (!persistence.removeOutgoing(ack.fileId)) return false
            outgoing.remove(id, state)
            onCompleted(id, false)
        }
        return true
    }

    private fun receiveCancel(cancel: FileCancel): Boolean {
        val id = cancel.fileId.key()
        val incomingState = incoming[id]
        val outgoingState = outgoing[id]
        // A cancel may name a file tracked in either direction or in both, and each direction is
        // torn down separately.
        if (incomingState == null && outgoingState == null) return false
        if (incomingState != null) {
            // Each step returns early on failure and leaves that direction tracked, so a repeated
            // cancel can try again.
            incomingState.prepared?.let { if (!files.discard(it)) return false }
            if (!persistence.removeIncoming(cancel.fileId)) return false
            incoming.remove(id, incomingState)
            pausedIncoming.remove(id)
        }
        if (outgoingState != null) {
            if (!persistence.removeOutgoing(cancel.fileId)) return false
            outgoing.remove(id, outgoingState)
        }
        return true
    }

    private fun validateRemoteOffer(offer: FileOffer, allowExpired: Boolean = false) {
        // Only restoreIncoming passes allowExpired; a live offer whose expiresAtMs equals the
        // current time is already refused.
        require(allowExpired || offer.expiresAtMs > clock()) { "expired desktop file offer" }
        // The claimed origin must be the authenticated remote peer before verifyRemote checks the
        // signature.
        require(offer.originDeviceId.contentEquals(remotePeerId)) {
            "file offer origin does not match authenticated peer"
        }
        require(
            verifyRemote(
                FileProtocolCodec.encodeOfferForSigning(offer),
                offer.originSignature
            )
        ) { "invalid desktop file offer signature" }
    }

    private fun publishProgress(state: Incoming, paused: Boolean) {
        // Without a prepared file the count is 0 and the chunk count comes from the offer.
        val verified = state.prepared?.let { files.presentIndices(it).size }
            ?: 0
        onProgress(
            DesktopFileTransferProgress(
                fileIdHex = state.offer.fileId.key(),
                storedChunks = verified,
                chunkCount = state.prepared?.chunkCount ?: state.offer.chunkCount,
                incoming = true,
                paused = paused
            )
        )
    }

    // Every id, size and hash field must agree, so a restored file cannot be paired with a
    // different offer.
    private fun requireMatches(offer: FileOffer, prepared: PreparedDesktopFile) {
        require(offer.fileId == prepared.fileId)
        require(offer.displayName == prepared.displayName)
        require(offer.byteCount == prepared.byteCount)
        require(offer.chunkSize == prepared.chunkSize)
        require(offer.chunkCount == prepared.chunkCount)
        require(offer.contentSha256.contentEquals(prepared.contentSha256))
    }

    // Comparing encodings rather than selected fields also catches differences in signature or
    // timestamps.
    private fun sameWireOffer(first: FileOffer, second: FileOffer): Boolean =
        FileProtocolCodec.encode(first).contentEquals(FileProtocolCodec.encode(second))

    // Used only inside accept to compute missing ranges before the key exists; it is never stored
    // in Incoming.
    private fun placeholderPrepared(offer: FileOffer): PreparedDesktopFile =
        PreparedDesktopFile(
            fileId = offer.fileId,
            displayName = offer.displayName,
            byteCount = offer.byteCount,
            chunkSize = offer.chunkSize,
            chunkCount = offer.chunkCount,
            contentSha256 = offer.contentSha256,
            // Zero key; the real key arrives later with FileKey.
            contentKey = ByteArray(32),
            direction = DesktopTransferDirection.INCOMING
        )

    private companion object {
        const val PEER_ID_BYTES = 8
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is seven days.
        const val OUTGOING_LIFETIME_MS = 7L * 24L * 60L * 60L * 1000L
    }

    // Mutable per-file state shared by the handlers. prepared stays null until FileKey arrives,
    // and verified turns true after a successful completion ack or a verified restore.
    private data class Incoming(
        var offer: FileOffer,
        var prepared: PreparedDesktopFile? = null,
        var media: MediaAttachmentDescriptor? = null,
        var verified: Boolean = false
    )

    // prepared is replaced by its completed version when the peer acknowledges VERIFIED_COMPLETE.
    private data class Outgoing(
        val offer: FileOffer,
        var prepared: PreparedDesktopFile,
        val media: MediaAttachmentDescriptor? = null
    )
}

/**
 * The lower-case hex matches the keys the state store builds from copyBytes().hex() the same way.
 */
internal fun FileId.key(): String = copyBytes().hex()
/**
 * Each byte becomes two lower-case hex digits, with negative bytes formatted unsigned: -1 gives
 * "ff" and 10 gives "0a".
 */
internal fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it) }
