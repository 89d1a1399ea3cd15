/*
 * Connects the private BLE file endpoint to durable file storage. Incoming packets go to the
 * endpoint, which hands decoded file messages to receiveFile. Outgoing file messages from each
 * peer's DesktopFileTransferSession go back out through endpoint.sendFile. A session is built
 * lazily for a single matching trusted peer, and when it is first requested its stored transfers
 * are restored once from the state store and prepared files. All user-visible state is one
 * immutable snapshot that the synchronized update replaces and pushes to onSnapshot. Peer ids are
 * lowercased before any lookup.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferProgress
import app.renbero.desktop.file.DesktopFileTransferSession
import app.renbero.desktop.file.DesktopFileTransferStateDirection
import app.renbero.desktop.file.DesktopFileTransferStateStore
import app.renbero.desktop.file.DesktopTransferDirection
import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileTransferMessage
import app.renbero.shared.media.MediaAttachmentDescriptor
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) { bytes.forEach { append("%02x".format(it)) } }

/**
 * Accepts only 16 lowercase hex characters and returns 8 bytes; for example "0102030405060708"
 * becomes bytes 1 to 8, and uppercase input fails the require.
 */
private fun hexBytes(text: String): ByteArray {
    require(text.length == 16 && text.all { it in '0'..'9' || it in 'a'..'f' })
    return text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

/**
 * Binds the private BLE endpoint to desktop durable file storage.
 *
 * Offers, accepts, rejects, pauses and resumes transfers with trusted peers; file messages
 * flow through a [DesktopFileTransferSession] per peer.
 */
class DesktopBleFileCoordinator(
    private val identity: DesktopLanIdentity,
    private val trustedIdentities: () -> List<DesktopLanTrustedIdentity>,
    private val files: DesktopFilePreparer,
    private val stateStore: DesktopFileTransferStateStore,
    sendPackets: (String, List<ByteArray>) -> Boolean,
    deliveryJournal: DesktopBleDeliveryJournal? = null,
    onTrustControl: (String, ByteArray) -> Boolean = { _, _ -> false },
    private val onSnapshot: (DesktopBleFileCoordinatorSnapshot) -> Unit = {},
) {
    // Keyed by the lowercased peer hex, with one session per peer.
    private val sessions = ConcurrentHashMap<String, DesktopFileTransferSession>()
    // Peers whose stored state has already been restored, so restorePeer does its work once per
    // peer.
    private val restoredPeers = ConcurrentHashMap.newKeySet<String>()
    // Hex file ids of verified downloads, which incomingSnapshots leaves out of the incoming list.
    private val completedIncomingIds = ConcurrentHashMap.newKeySet<String>()
    // Built during construction, so completedIncomingIds must be declared above this line because
    // incomingSnapshots reads it.
    @Volatile private var snapshot = DesktopBleFileCoordinatorSnapshot(incoming = incomingSnapshots())
    private lateinit var endpoint: DesktopBlePrivateFileEndpoint

    // Assigned after snapshot exists, so any endpoint callback that reaches update finds a
    // snapshot to copy from.
    init {
        endpoint = DesktopBlePrivateFileEndpoint(
            identity = identity,
            trustedIdentities = trustedIdentities,
            sendPackets = sendPackets,
            onFileMessage = ::receiveFile,
            onTrustControl = onTrustControl,
            deliveryJournal = deliveryJournal,
            onSnapshot = { transport -> update(transport = transport) },
        )
    }

    fun receive(linkId: String, packet: ByteArray): Boolean = endpoint.receive(linkId, packet)

    fun disconnected(linkId: String) {
        endpoint.disconnected(linkId)
    }

    // Returns null if the peer is not a single trusted match or the session's offer throws; the
    // exception message becomes the status.
    fun offer(peerIdHex: String, prepared: PreparedDesktopFile, detectedMime: String = "application/octet-stream", media: MediaAttachmentDescriptor? = null): FileOffer? =
        sessionFor(peerIdHex)?.let { session ->
            runCatching { session.offer(prepared, detectedMime, media) }
                .onSuccess { update(status = "BLE FILE: предложение отправлено") }
                .onFailure { update(status = "BLE FILE: ${it.message ?: "передача не началась"}") }
                .getOrNull()
        }

    // Returns false for an unknown peer; the status changes only when the session accepts.
    fun accept(peerIdHex: String, fileId: FileId): Boolean =
        sessionFor(peerIdHex)?.accept(fileId)?.also {
            if (it) update(status = "BLE FILE: файл принят, запрошены зашифрованные части")
        } ?: false

    /** Re-sends the pending verified ack or incoming request, falling back to the session's own retry. */
    fun retryIncoming(peerIdHex: String, fileId: FileId): Boolean {
        val session = sessionFor(peerIdHex) ?: return false
        if (session.isIncomingVerified(fileId)) {
            return endpoint.retryPendingVerifiedAck(peerIdHex) || session.retryIncoming(fileId)
        }
        val hasPrepared = session.incomingPrepared(fileId) != null
        return endpoint.retryPendingIncomingRequest(peerIdHex, hasPrepared) || session.retryIncoming(fileId)
    }

    fun reject(peerIdHex: String, fileId: FileId): Boolean =
        sessionFor(peerIdHex)?.rejectIncoming(fileId)?.also {
            if (it) update(status = "BLE FILE: предложение отклонено")
        } ?: false

    // Pause and resume rebuild the incoming list because the paused flag is read from the prepared
    // file.
    fun pause(peerIdHex: String, fileId: FileId): Boolean =
        sessionFor(peerIdHex)?.pauseIncoming(fileId)?.also {
            if (it) refreshIncoming(status = "BLE FILE: передача приостановлена")
        } ?: false

    fun resume(peerIdHex: String, fileId: FileId): Boolean =
        sessionFor(peerIdHex)?.resumeIncoming(fileId)?.also {
            if (it) refreshIncoming(status = "BLE FILE: передача продолжена")
        } ?: false

    // Volatile read with no lock; callers get the latest complete snapshot.
    fun currentSnapshot(): DesktopBleFileCoordinatorSnapshot = snapshot

    /** Sends a trust control to the peer over the private BLE endpoint. */
    fun sendTrustControl(peerIdHex: String, encoded: ByteArray): Boolean =
        endpoint.sendTrustControl(peerIdHex.lowercase(Locale.ROOT), encoded) != null

    /** Retries the pending trust control delivery for the peer. */
    fun retryPendingTrustControl(peerIdHex: String): Boolean =
        endpoint.retryPendingTrustControl(peerIdHex.lowercase(Locale.ROOT))

    // Invoked by the endpoint for each decoded file message; returns false for a peer that is not
    // trusted.
    private fun receiveFile(peerIdHex: String, message: FileTransferMessage): Boolean =
        sessionFor(peerIdHex)?.receive(message)?.also {
            if (it) refreshIncoming(status = "BLE FILE: защищённое состояние сохранено")
        } ?: false

    // singleOrNull yields null when zero or several trusted entries match. The verifying key is
    // captured when the session is created, so later changes to the trusted list do not reach an
    // existing session.
    private fun sessionFor(rawPeerIdHex: String): DesktopFileTransferSession? {
        val peerIdHex = rawPeerIdHex.lowercase(Locale.ROOT)
        val trusted = trustedIdentities().singleOrNull { it.peerIdHex == peerIdHex } ?: return null
        return sessions.computeIfAbsent(peerIdHex) {
            DesktopFileTransferSession(
                localPeerId = identity.peerId,
                remotePeerId = hexBytes(peerIdHex),
                sign = identity::sign,
                verifyRemote = { data, signature -> identity.verify(trusted.signingPublicKey, data, signature) },
                files = files,
                send = { endpoint.sendFile(peerIdHex, it) != null },
                persistence = stateStore.persistenceFor(peerIdHex),
                onIncomingOffer = {
                    refreshIncoming(status = "BLE FILE: входящий файл ожидает подтверждения")
                    true
                },
                onProgress = { progress ->
                    refreshIncoming(progressStatus(progress), progress = progress)
                },
                onCompleted = { fileId, incoming ->
                    if (incoming) completedIncomingIds += fileId
                    val current = snapshot
                    update(
                        completedIncoming = current.completedIncoming + if (incoming) 1 else 0,
                        completedOutgoing = current.completedOutgoing + if (incoming) 0 else 1,
                        status = if (incoming) "BLE FILE: файл получен и проверен" else "BLE FILE: получатель подтвердил файл",
                    )
                    refreshIncoming(status = snapshot.status)
                },
            )
        }.also { restorePeer(peerIdHex, it) }
    }

    private fun restorePeer(peerIdHex: String, session: DesktopFileTransferSession) {
        // add returns false when the peer is already present, so later calls return immediately.
        if (!restoredPeers.add(peerIdHex)) return

        val preparedById = files.restorePrepared().associateBy { hex(it.fileId.copyBytes()) }

        fun preparedFor(offer: FileOffer): PreparedDesktopFile? =
            preparedById[hex(offer.fileId.copyBytes())]

        var rejected = 0
        stateStore.snapshot(peerIdHex).forEach { stored ->
            val restored = when (stored.direction) {
                DesktopFileTransferStateDirection.INCOMING -> {
                    // An incoming transfer may be restored without a prepared file (not yet
                    // accepted); a prepared file is used only if its direction is INCOMING.
                    val prepared = preparedFor(stored.offer)
                        ?.takeIf { it.direction == DesktopTransferDirection.INCOMING }
                    session.restoreIncoming(stored.offer, prepared, stored.media)
                }
                DesktopFileTransferStateDirection.OUTGOING -> {
                    // An outgoing transfer cannot be restored without its prepared file, so it is
                    // counted as rejected.
                    preparedFor(stored.offer)
                        ?.let { session.restoreOutgoing(stored.offer, it, stored.media) } ?: false
                }
            }
            if (!restored) {
                rejected += 1
            } else if (
                stored.direction == DesktopFileTransferStateDirection.INCOMING &&
                session.isIncomingVerified(stored.offer.fileId)
            ) {
                // A verified download is not listed as an active transfer.
                completedIncomingIds += hex(stored.offer.fileId.copyBytes())
            }
        }

        // A rejection count takes precedence; the restored message appears only when the store
        // holds entries for this peer.
        if (rejected > 0) {
            update(status = "BLE FILE: $rejected состояний восстановления отклонено безопасно")
        } else if (stateStore.snapshot(peerIdHex).isNotEmpty()) {
            update(status = "BLE FILE: состояние после перезапуска восстановлено")
        }
    }

    // Rebuilds the incoming list from storage and keeps the previous progress unless one is given.
    // Its call into the synchronized update re-enters the same monitor.
    @Synchronized private fun refreshIncoming(
        status: String,
        progress: DesktopFileTransferProgress? = snapshot.progress,
    ) {
        update(incoming = incomingSnapshots(), progress = progress, status = status)
    }

    // Each field left unspecified keeps its current value. Locking serializes this
    // read-modify-write, and onSnapshot runs while the lock is held.
    @Synchronized private fun update(
        transport: DesktopBlePrivateFileSnapshot = snapshot.transport,
        incoming: List<DesktopBleIncomingFile> = snapshot.incoming,
        progress: DesktopFileTransferProgress? = snapshot.progress,
        completedIncoming: Long = snapshot.completedIncoming,
        completedOutgoing: Long = snapshot.completedOutgoing,
        status: String = snapshot.status,
    ) {
        snapshot = DesktopBleFileCoordinatorSnapshot(transport, incoming, progress, completedIncoming, completedOutgoing, status)
        onSnapshot(snapshot)
    }

    // For example, 3 stored of 10 chunks while paused yields "3/10" followed by the pause suffix.
    private fun progressStatus(progress: DesktopFileTransferProgress): String =
        "BLE FILE: ${progress.storedChunks}/${progress.chunkCount} частей${if (progress.paused) " · пауза" else ""}"

    // Covers incoming transfers for all peers, not just one. A transfer counts as accepted when an
    // incoming prepared file exists, and its stored chunk count comes from that file's present
    // indices.
    private fun incomingSnapshots(): List<DesktopBleIncomingFile> {
        val preparedById = files.restorePrepared()
            .filter { it.direction == DesktopTransferDirection.INCOMING }
            .associateBy { hex(it.fileId.copyBytes()) }
        return stateStore.snapshot()
            .asSequence()
            .filter { it.direction == DesktopFileTransferStateDirection.INCOMING }
            .filterNot { hex(it.offer.fileId.copyBytes()) in completedIncomingIds }
            .map { stored ->
                val fileId = hex(stored.offer.fileId.copyBytes())
                val prepared = preparedById[fileId]
                DesktopBleIncomingFile(
                peerIdHex = stored.peerIdHex,
                fileIdHex = fileId,
                displayName = stored.offer.displayName,
                byteCount = stored.offer.byteCount,
                detectedMime = stored.offer.detectedMime,
                accepted = prepared != null,
                storedChunks = prepared?.let { files.presentIndices(it) }?.size ?: 0,
                chunkCount = stored.offer.chunkCount,
                paused = prepared?.pausedByUser ?: false,
            )
            }.toList()
    }
}
