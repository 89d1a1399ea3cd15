/*
 * Runs the desktop LAN side of the app. start loads the identity, trust store and people store,
 * restores pending outgoing files and accepted or paused incoming transfers from the recovery
 * seed, then starts a server and DNS-SD discovery. Every Noise connection, inbound or dialled,
 * goes through attach, which wraps it in a DesktopLanFileSession. That session's callbacks update
 * shared concurrent maps keyed by lowercase hex peer id or file id. Text, actions, circle objects
 * and file offers go out only over authenticated sessions. Messages, actions and files are stored
 * first, so the onAuthenticated callback can replay them after a reconnect. Each state change ends
 * in publish, which rebuilds the snapshot for onSnapshot; start must run first because the
 * identity and stores are lateinit.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.chat.DesktopActionAcceptResult
import app.renbero.desktop.chat.DesktopConversationActionStore
import app.renbero.desktop.chat.DesktopConversationStore
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.desktop.file.PreparedDesktopFile
import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent
import app.renbero.shared.chat.ChatActionKind
import app.renbero.shared.chat.chatActionTargetMessageId
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileOffer
import app.renbero.shared.lan.lanChatLogicalMessageId
import app.renbero.shared.lan.lanChatTransportMessageId
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The stores are passed in as provider lambdas, so nothing is opened until start runs. By default
 * every incoming action is accepted, every incoming circle object is refused, and circle
 * acknowledgements are ignored.
 */
class DesktopLanRuntime(
    private val files: DesktopFilePreparer,
    private val identityProvider: () -> DesktopLanIdentity = {
        val root = DesktopFilePreparer.defaultVaultRoot()
        DesktopLanIdentity.load(DesktopSecretStores.forCurrentOs(root))
    },
    private val trustStoreProvider: () -> DesktopLanTrustStore = {
        val root = DesktopFilePreparer.defaultVaultRoot()
        DesktopLanTrustStore(root, DesktopSecretStores.forCurrentOs(root))
    },
    private val peopleStoreProvider: () -> DesktopPeopleStore = {
        val root = DesktopFilePreparer.defaultVaultRoot()
        DesktopPeopleStore(root, DesktopSecretStores.forCurrentOs(root))
    },
    private val profileProvider: () -> DesktopLocalProfile = { DesktopLocalProfile() },
    private val conversationStore: DesktopConversationStore = DesktopConversationStore.default(),
    private val actionStore: DesktopConversationActionStore = DesktopConversationActionStore.default(),
    private val onIncomingAction: (String, ByteArray) -> Boolean = { _, _ -> true },
    private val onIncomingCircle: (String, ByteArray, ByteArray, ByteArray) -> Boolean =
        { _, _, _, _ -> false },
    private val onCircleAck: (String, String) -> Unit = { _, _ -> },
    private val onSnapshot: (DesktopLanRuntimeSnapshot) -> Unit,
) : Closeable {
    // Holds the peers seen by DNS-SD, keyed by hex peer id. connect can dial only the peers listed
    // here, and publish lists them first.
    private val discovered = ConcurrentHashMap<String, DesktopLanPeer>()
    // Holds at most one session per peer. attach closes any second connection while an entry
    // exists, and onError removes only the exact session instance that failed.
    private val sessions = ConcurrentHashMap<String, DesktopLanFileSession>()
    // Keeps the pairing SAS of each connected peer so publish can show it. onError clears it only
    // when no replacement session is registered.
    private val sasByPeer = ConcurrentHashMap<String, String>()
    // Maps an incoming file id to its offer and to the session it arrived on. accept, pause and
    // resume use this entry to address the right session.
    private val incoming = ConcurrentHashMap<String, Pair<FileOffer, DesktopLanFileSession>>()
    // The accepted set and the file-to-peer map are restored from the recovery seed.
    // onIncomingOffer uses them to resume a file only when the same peer offers it again.
    private val acceptedIncoming = ConcurrentHashMap.newKeySet<String>()
    private val acceptedIncomingPeers = ConcurrentHashMap<String, String>()
    // Paused file ids survive a re-offer, because onIncomingOffer pauses the new session again for
    // each id listed here.
    private val pausedIncoming = ConcurrentHashMap.newKeySet<String>()
    // Holds trust learned during this run. A key is reused only when the stored Noise fingerprint
    // equals the new connection's fingerprint.
    private val trustedSigningKeys = ConcurrentHashMap<String, ByteArray>()
    private val trustedNoiseFingerprints = ConcurrentHashMap<String, String>()
    // Starts as the persisted trusted ids, grows on each authentication and shrinks on block. It
    // decides who gets reconnects and which attachments count as trusted.
    private val knownTrustedPeers = ConcurrentHashMap.newKeySet<String>()
    // Files waiting for each peer, by file id. They are offered again on each authentication and
    // dropped once the recipient confirms completion.
    private val outgoingByPeer = ConcurrentHashMap<String, ConcurrentHashMap<String, PreparedDesktopFile>>()
    // Counts failed reconnect rounds since the last successful authentication. The count feeds
    // DesktopReconnectBackoff.
    private val reconnectAttempts = ConcurrentHashMap<String, Int>()
    // Makes sure at most one reconnect task is pending per peer at a time.
    private val reconnectScheduled = ConcurrentHashMap.newKeySet<String>()
    private val multiPeerAdmission = DesktopMultiPeerAdmission()
    private val closed = AtomicBoolean(false)
    private val reconnectThreadSequence = AtomicInteger()
    // Uses four scheduler threads. They are daemon threads, so pending reconnects never keep the
    // JVM alive.
    private val reconnectExecutor = Executors.newScheduledThreadPool(MAX_CONCURRENT_RECONNECTS) { runnable ->
        Thread(runnable, "renbero-lan-reconnect-${reconnectThreadSequence.incrementAndGet()}")
            .apply { isDaemon = true }
    }
    // The snapshot is replaced only inside the synchronized publish and update methods.
    private var snapshot = DesktopLanRuntimeSnapshot()
    private var server: DesktopLanServer? = null
    private var discovery: DesktopLanDiscovery? = null
    private lateinit var identity: DesktopLanIdentity
    private lateinit var trustStore: DesktopLanTrustStore
    private lateinit var peopleStore: DesktopPeopleStore
    fun start() {
        // The identity and stores must be assigned before the server exists, because attach reads
        // trustStore and peopleStore for every connection.
        identity = identityProvider()
        trustStore = trustStoreProvider()
        peopleStore = peopleStoreProvider()
        knownTrustedPeers.addAll(trustStore.trustedPeerIds())
        // Recovered outgoing files are merged per peer by file id, so an entry already present for
        // the same id is overwritten.
        val recovery = loadDesktopLanRecoverySeed(files)
        recovery.outgoingByPeer.forEach { (peer, preparedFiles) ->
            val pending = outgoingByPeer.computeIfAbsent(peer) { ConcurrentHashMap() }
            preparedFiles.forEach { prepared -> pending[prepared.fileId.key()] = prepared }
        }
        acceptedIncoming.addAll(recovery.acceptedIncomingPeers.keys)
        acceptedIncomingPeers.putAll(recovery.acceptedIncomingPeers)
        // Re-claiming each recovered file for its peer means a later offer with the same id from a
        // different peer gets CONFLICT.
        recovery.acceptedIncomingPeers.forEach { (fileId, peerId) ->
            multiPeerAdmission.claimIncoming(fileIdHex = fileId, peerIdHex = peerId)
        }
        pausedIncoming.addAll(recovery.pausedIncoming)
        val lanServer = DesktopLanServer(
            identity = identity,
            onConnection = ::attach,
            onError = { update(status = "LAN: ${it.message ?: "ошибка соединения"}") },
        )
        // If the default port cannot be used, port 0 lets the OS pick a free one. The real port is
        // read back afterwards and advertised through discovery.
        try {
            lanServer.start()
        } catch (error: Exception) {
            lanServer.start(port = 0)
        }
        server = lanServer
        // Discovery advertises whatever port the server actually bound, which may be the fallback
        // port.
        startDiscovery(lanServer.port)
    }

    // Synchronized, so two refreshes cannot leave two discovery instances running. If start has
    // not created a server yet, this does nothing.
    @Synchronized
    fun refreshProfile() {
        val lanServer = server ?: return
        val port = lanServer.port
        discovery?.close()
        discovery = null
        startDiscovery(port)
    }

    private fun startDiscovery(port: Int) {
        val profile = profileProvider()
        // Blank profile fields fall back to defaults. For example, an empty person name and the
        // device name "Laptop" give "ChatOffline user · Laptop".
        val displayName = "${profile.personName.ifBlank { "ChatOffline user" }} · ${profile.deviceName.ifBlank { "Desktop" }}"
        val lanDiscovery = DesktopLanDiscovery(
            identity = identity,
            displayName = displayName,
            profileName = profile.personName,
            deviceName = profile.deviceName,
            port = port,
            onPeer = { peer ->
                discovered[peer.peerIdHex] = peer
                publish(status = "LAN: найдено устройств — ${discovered.size}")
                if (peer.peerIdHex in knownTrustedPeers && !sessions.containsKey(peer.peerIdHex)) {
                    // A trusted peer that shows up without a session triggers an immediate
                    // reconnect. scheduleReconnect still decides whether this side is the one that
                    // dials.
                    scheduleReconnect(peer.peerIdHex, immediate = true)
                }
            },
            onPeerRemoved = { peerId ->
                discovered.remove(peerId)
                publish(status = "LAN: устройство вышло из сети")
            },
        )
        // If discovery fails to start, it is closed and discovery stays null. The server keeps
        // listening, so inbound connections still work.
        try {
            lanDiscovery.start()
            discovery = lanDiscovery
            publish(status = "LAN включён · DNS-SD + Noise XX", localPeerIdHex = identity.peerId.toHex())
        } catch (error: Exception) {
            lanDiscovery.close()
            publish(
                status = "LAN сервер включён; DNS-SD недоступен: ${error.message}",
                localPeerIdHex = identity.peerId.toHex(),
            )
        }
    }
    // The id must be 16 hex characters, which is 8 bytes, after lowercasing. A blocked peer
    // returns false, and an existing session returns true without dialling.
    fun connect(peerIdHex: String): Boolean {
        val normalizedPeerId = peerIdHex.lowercase()
        if (normalizedPeerId.length != 16 || normalizedPeerId.any { it !in "0123456789abcdef" }) return false
        if (::peopleStore.isInitialized && peopleStore.snapshot()[normalizedPeerId]?.blocked == true) return false
        if (sessions.containsKey(normalizedPeerId)) return true
        val peer = discovered[normalizedPeerId] ?: return false
        var lastError: Exception? = null
        // Each advertised address is tried in order and the first successful handshake wins.
        // lastError keeps only the most recent failure.
        for (address in peer.socketAddresses()) {
            try {
                val connection = DesktopLanConnection.connect(address, identity)
                // The require throws inside the try block, so a peer id that differs from the
                // discovered id counts as a failure for that address and the next address is
                // tried.
                require(connection.remotePeerId.toHex() == normalizedPeerId) {
                    "DNS-SD peer id changed during Noise handshake"
                }
                attach(connection)
                return true
            } catch (error: Exception) {
                lastError = error
            }
        }
        // The status shows the last error, or the no-address text when the peer advertised no
        // addresses or every attempt failed without a message.
        update(status = "LAN: не удалось подключиться — ${lastError?.message ?: "нет адреса"}")
        return false
    }

    internal fun connectFieldLoopback(peerIdHex: String, loopbackPort: Int): Boolean {
        val normalizedPeerId = peerIdHex.lowercase()
        if (normalizedPeerId.length != 16 || normalizedPeerId.any { it !in "0123456789abcdef" }) return false
        if (loopbackPort !in 1..65535) return false
        if (::peopleStore.isInitialized && peopleStore.snapshot()[normalizedPeerId]?.blocked == true) return false
        if (sessions.containsKey(normalizedPeerId)) return true
        return try {
            println("FIELD_LOOPBACK_ATTEMPT=START")
            val address = InetSocketAddress("127.0.0.1", loopbackPort)
            val connection = DesktopLanConnection.connect(address, identity)
            require(connection.remotePeerId.toHex() == normalizedPeerId) {
                "field loopback peer id changed during Noise handshake"
            }
            attach(connection)
            println("FIELD_LOOPBACK_ATTEMPT=CONNECTED")
            true
        } catch (error: Exception) {
            // Only the exception's simple class name is printed, cut to 80 characters.
            println("FIELD_LOOPBACK_ATTEMPT=FAILED:${error.javaClass.simpleName.take(80)}")
            update(status = "LAN field loopback: ${error.message ?: "соединение недоступно"}")
            false
        }
    }

    // A null explicit peer lets resolveDesktopLanRecipient fall back to the file's bound peer or
    // the single authenticated peer.
    fun offerToFirstConnected(prepared: PreparedDesktopFile): Boolean =
        offerToAuthenticatedPeer(prepared, explicitPeerIdHex = null)

    fun offerToPeer(peerIdHex: String, prepared: PreparedDesktopFile): Boolean =
        offerToAuthenticatedPeer(prepared, explicitPeerIdHex = peerIdHex)

    private fun offerToAuthenticatedPeer(
        prepared: PreparedDesktopFile,
        explicitPeerIdHex: String?,
    ): Boolean {
        // Only authenticated session ids are candidates. When the bound and requested peers
        // disagree, or no single choice exists, the offer is dropped and false is returned.
        val recipient = resolveDesktopLanRecipient(
            boundPeerIdHex = prepared.boundPeerIdHex,
            requestedPeerIdHex = explicitPeerIdHex,
            authenticatedPeerIds = sessions
                .filterValues { it.isAuthenticated }
                .keys,
        ) ?: return false
        val session = sessions[recipient]?.takeIf { it.isAuthenticated } ?: return false
        // The prepared file is bound to the chosen recipient. It is recorded under outgoingByPeer
        // before offering, so onCompleted and later reconnects can find it.
        val bindingSafe = files.bindOutgoingPeer(prepared, recipient)
        outgoingByPeer.computeIfAbsent(recipient) { ConcurrentHashMap() }[bindingSafe.fileId.key()] = bindingSafe
        try {
            session.offer(bindingSafe)
        } catch (error: Exception) {
            // The two-argument remove drops the entry only if it is still this bound file. The
            // exception is then rethrown to the caller.
            outgoingByPeer[recipient]?.remove(bindingSafe.fileId.key(), bindingSafe)
            throw error
        }
        update(status = "LAN: предложение файла отправлено")
        return true
    }
    fun sendText(peerIdHex: String, text: String): Boolean {
        val normalizedPeer = peerIdHex.lowercase()
        val session = sessions[normalizedPeer]?.takeIf { it.isAuthenticated } ?: return false
        // Eight random bytes are turned into the transport id, and its hex form is the key the
        // conversation store uses for sent, delivered and pending state.
        val messageId = ByteArray(8).also(SecureRandom()::nextBytes)
        val transportMessageId = lanChatTransportMessageId(messageId)
        val timestamp = System.currentTimeMillis()
        // Storing the message before sending means a failed send leaves it pending.
        // onAuthenticated then resends it through pendingFor after reconnect.
        conversationStore.addOutgoing(
            messageIdHex = transportMessageId.toHex(),
            peerIdHex = normalizedPeer,
            timestampMs = timestamp,
            text = text,
        )
        return try {
            session.sendText(transportMessageId, text, timestamp)
            conversationStore.markSent(transportMessageId.toHex())
            update(status = "LAN: сообщение отправлено по защищённой сессии")
            true
        } catch (error: Exception) {
            update(status = "LAN: сообщение сохранено до восстановления связи")
            false
        }
    }

    // Forwards an already encoded action without storing it. An exception becomes false plus a
    // status line; otherwise the session's own result is returned.
    fun sendAction(peerIdHex: String, encodedAction: ByteArray): Boolean {
        val normalizedPeer = peerIdHex.lowercase()
        val session = sessions[normalizedPeer]?.takeIf { it.isAuthenticated } ?: return false
        return runCatching { session.sendAction(encodedAction) }
            .getOrElse {
                update(
                    status = "LAN: действие сообщения не отправлено — ${it.message ?: "связь потеряна"}",
                )
                false
            }
    }

    fun createAndSendAction(
        peerIdHex: String,
        messageIdHex: String,
        kind: ChatActionKind,
        payload: ByteArray,
    ): Boolean {
        val normalizedPeer = peerIdHex.lowercase()
        // The peer id must decode to 8 bytes and the message id to 16 bytes, and the message id
        // must map to a logical id. Any failure here returns false before a session is looked up.
        val recipientPeerId = runCatching { normalizedPeer.hexBytes() }.getOrNull()
            ?.takeIf { it.size == 8 } ?: return false
        val transportMessageId = runCatching { messageIdHex.hexBytes() }.getOrNull()
            ?.takeIf { it.size == 16 } ?: return false
        val targetMessageId = lanChatLogicalMessageId(transportMessageId) ?: return false
        val session = sessions[normalizedPeer]?.takeIf { it.isAuthenticated } ?: return false
        // Any exception while building the unsigned event, or while drawing the event id, makes
        // the whole call return false.
        val unsigned = runCatching {
            val eventId = ByteArray(16).also(SecureRandom()::nextBytes)
            ChatActionEvent(
                eventId = eventId,
                targetMessageId = chatActionTargetMessageId(targetMessageId),
                actorPeerId = identity.peerId,
                recipientPeerId = recipientPeerId,
                timestampMs = System.currentTimeMillis(),
                kind = kind,
                payload = payload,
                signature = ByteArray(0),
            )
        }.getOrNull() ?: return false
        // Copies the unsigned event field by field and adds a signature over
        // ChatActionCodec.encodeForSigning of the event with the empty signature.
        val event = ChatActionEvent(
            eventId = unsigned.eventId,
            targetMessageId = unsigned.targetMessageId,
            actorPeerId = unsigned.actorPeerId,
            recipientPeerId = unsigned.recipientPeerId,
            timestampMs = unsigned.timestampMs,
            kind = unsigned.kind,
            payload = unsigned.payload,
            signature = identity.sign(ChatActionCodec.encodeForSigning(unsigned)),
        )
        val encoded = ChatActionCodec.encode(event)
        // The signed action is stored before sending; pending actions are
        // replayed once the peer reconnects and authenticates.
        if (actionStore.accept(
                encoded = encoded,
                peerId = recipientPeerId,
                localPeerId = identity.peerId,
                delivered = false,
            ) != DesktopActionAcceptResult.ACCEPTED
        ) return false
        // Both an exception and a false result from the session leave the action pending in the
        // store, to be replayed by onAuthenticated.
        val sent = runCatching { session.sendAction(encoded) }.getOrDefault(false)
        update(
            status = if (sent) {
                "LAN: действие отправлено и ожидает ACK"
            } else {
                "LAN: действие сохранено до reconnect"
            },
        )
        return sent
    }

    // Returns the store's own result. An exception, such as an unavailable protected store, gives
    // false and an error status.
    fun deleteMessagesLocal(peerIdHex: String, messageIds: Set<String>): Boolean =
        runCatching {
            conversationStore.deleteLocal(peerIdHex, messageIds)
        }.onSuccess {
            update(status = "Сообщения удалены только на этом устройстве")
        }.onFailure { error ->
            update(status = "Локальное удаление не выполнено — ${error.message ?: "защищённое хранилище недоступно"}")
        }.getOrDefault(false)
    // Success means sendCircle returned without throwing. Any exception gives false and a status
    // line.
    fun sendCircle(peerIdHex: String, encoded: ByteArray): Boolean {
        val normalizedPeer = peerIdHex.lowercase()
        val session = sessions[normalizedPeer]?.takeIf { it.isAuthenticated } ?: return false
        return runCatching {
            session.sendCircle(encoded)
            true
        }.onFailure { error ->
            update(status = "LAN: Circle object не отправлен — ${error.message ?: "связь потеряна"}")
        }.getOrDefault(false)
    }

    // Lists only authenticated sessions that expose both a signing key and a Noise key; a session
    // missing either is skipped.
    fun authenticatedCirclePeers(): List<DesktopLanCirclePeer> = sessions.mapNotNull { (peerIdHex, session) ->
        if (!session.isAuthenticated) return@mapNotNull null
        DesktopLanCirclePeer(
            peerIdHex = peerIdHex,
            signingPublicKey = session.authenticatedRemoteSigningPublicKey() ?: return@mapNotNull null,
            noisePublicKey = session.authenticatedRemoteNoisePublicKey() ?: return@mapNotNull null,
        )
    }

    // Returns an empty list before start has created the trust store.
    fun trustedTransportIdentities(): List<DesktopLanTrustedIdentity> =
        if (::trustStore.isInitialized) trustStore.trustedIdentities() else emptyList()
    // Ids that do not normalize to 16 hex characters count as untrusted. Blocking is checked
    // before trust, so a blocked trusted peer reports BLOCKED.
    fun attachmentTrustState(peerIdHex: String): DesktopAttachmentTrustState {
        val normalized = normalizeDesktopAttachmentPeerId(peerIdHex) ?: return DesktopAttachmentTrustState.UNTRUSTED
        if (::peopleStore.isInitialized && peopleStore.snapshot()[normalized]?.blocked == true) {
            return DesktopAttachmentTrustState.BLOCKED
        }
        return if (normalized in knownTrustedPeers) DesktopAttachmentTrustState.TRUSTED
        else DesktopAttachmentTrustState.UNTRUSTED
    }

    fun isAuthenticatedPeer(peerIdHex: String): Boolean {
        val normalized = normalizeDesktopAttachmentPeerId(peerIdHex) ?: return false
        return sessions[normalized]?.isAuthenticated == true
    }

    /**
     * Queues a file bound to an already trusted peer until the next
     * authenticated reconnect, which offers it again.
     */
    @Synchronized
    fun queueOutgoingForPeer(peerIdHex: String, prepared: PreparedDesktopFile): Boolean {
        // The peer must already be TRUSTED. Binding errors and a bound id that differs from the
        // normalized peer both return false without queueing.
        val normalized = normalizeDesktopAttachmentPeerId(peerIdHex) ?: return false
        if (attachmentTrustState(normalized) != DesktopAttachmentTrustState.TRUSTED) return false
        val bindingSafe = runCatching {
            files.bindOutgoingPeer(prepared, normalized)
        }.getOrElse {
            update(status = "LAN: файл не поставлен в очередь — получатель не совпадает")
            return false
        }
        if (bindingSafe.boundPeerIdHex != normalized) return false
        outgoingByPeer
            .computeIfAbsent(normalized) { ConcurrentHashMap() }[bindingSafe.fileId.key()] = bindingSafe
        // If a session already exists, scheduleReconnect does nothing. The file then waits in
        // outgoingByPeer until the next onAuthenticated call offers it.
        scheduleReconnect(normalized, immediate = true)
        update(status = "LAN: зашифрованный файл ожидает reconnect с ${normalized.take(8)}")
        return true
    }

    // The accepted state is recorded only after the session accepts. The peer is found by a
    // reverse lookup in sessions and becomes "unknown" once that session has been removed.
    fun accept(fileIdHex: String): Boolean {
        val (offer, session) = incoming[fileIdHex] ?: return false
        return session.accept(offer.fileId).also { accepted ->
            if (accepted) {
                acceptedIncoming += fileIdHex
                acceptedIncomingPeers[fileIdHex] = session.remotePeerIdHex()
                update(status = "LAN: файл принят, запрошены недостающие части")
            }
        }
    }

    // The paused id is remembered here, so a later re-offer of the same file is paused again in
    // onIncomingOffer.
    fun pauseIncoming(fileIdHex: String): Boolean {
        val (offer, session) = incoming[fileIdHex] ?: return false
        return session.pauseIncoming(offer.fileId).also { paused ->
            if (paused) {
                pausedIncoming += fileIdHex
                update(status = "LAN: передача приостановлена после текущей части")
            }
        }
    }

    fun resumeIncoming(fileIdHex: String): Boolean {
        val (offer, session) = incoming[fileIdHex] ?: return false
        return session.resumeIncoming(offer.fileId).also { resumed ->
            if (resumed) {
                pausedIncoming -= fileIdHex
                update(status = "LAN: передача продолжается с проверенной части")
            }
        }
    }
    // Without a displayed SAS, the session's own SAS is confirmed. The status is published only
    // when confirmPairing reports success.
    fun confirm(peerIdHex: String, displayedSas: String? = null): Boolean {
        val session = sessions[peerIdHex] ?: return false
        val sas = displayedSas ?: session.pairingSas
        return session.confirmPairing(sas).also { confirmed ->
            if (confirmed) publish(status = "LAN: подтверждение отправлено; ожидаем второй компьютер")
        }
    }

    // Any exception, including peopleStore not yet initialised before start, gives false.
    fun setAlias(peerIdHex: String, alias: String): Boolean = runCatching {
        peopleStore.update(peerIdHex) { it.copy(alias = alias) }
        publish(status = "Имя контакта сохранено локально и зашифровано")
    }.isSuccess

    fun setMuted(peerIdHex: String, muted: Boolean): Boolean = runCatching {
        peopleStore.update(peerIdHex) { it.copy(muted = muted) }
        publish(status = if (muted) "Уведомления контакта отключены" else "Уведомления контакта включены")
    }.isSuccess

    // Blocking drops the live session and its admission slot, zeroes the in-memory signing key,
    // and forgets both the in-memory and persisted trust. Unblocking restores none of this, so a
    // new SAS check is needed.
    fun setBlocked(peerIdHex: String, blocked: Boolean): Boolean = runCatching {
        val normalized = peerIdHex.lowercase()
        peopleStore.update(normalized) { it.copy(blocked = blocked) }
        if (blocked) {
            sessions.remove(normalized)?.close()
            multiPeerAdmission.releaseSession(normalized)
            sasByPeer.remove(normalized)
            trustedSigningKeys.remove(normalized)?.fill(0)
            trustedNoiseFingerprints.remove(normalized)
            knownTrustedPeers.remove(normalized)
            trustStore.forget(normalized)
        }
        publish(
            status = if (blocked) "Контакт заблокирован; прежнее доверие отозвано"
            else "Контакт разблокирован; требуется новая сверка SAS",
        )
    }.isSuccess

    // The whole body runs under the runtime lock. This makes the blocked check, the duplicate
    // check and the registration in sessions atomic with respect to other attach calls and the
    // synchronized methods.
    internal fun attach(connection: DesktopLanConnection) {
        synchronized(this) {
            val peerId = connection.remotePeerId.toHex()
            if (::peopleStore.isInitialized && peopleStore.snapshot()[peerId]?.blocked == true) {
                connection.close()
                publish(status = "LAN: соединение от заблокированного контакта отклонено")
                return
            }
            // A peer that already has a session keeps it, and the new connection is closed
            // silently.
            if (sessions.containsKey(peerId)) {
                connection.close()
                return
            }
            // Persisted trust is looked up with the new connection's Noise fingerprint and wins
            // over the in-memory key. The result is passed to the session as
            // trustedRemoteSigningPublicKey.
            val persistedTrustedKey = trustStore.trustedSigningKey(
                peerIdHex = peerId,
                noiseFingerprint = connection.remoteFingerprint,
            )
            val inMemoryKey = trustedSigningKeys[peerId]?.takeIf {
                trustedNoiseFingerprints[peerId] == connection.remoteFingerprint
            }
            val trustedKey = persistedTrustedKey ?: inMemoryKey
            // The close callback refers to this session, so it is bound before construction.
            lateinit var session: DesktopLanFileSession
            // Every callback below closes over this connection's peerId. Each one changes only the
            // runtime maps for that peer, or for the file ids that peer owns.
            session = DesktopLanFileSession(
                connection = connection,
                identity = identity,
                files = files,
                onIncomingOffer = { offer, fileSession ->
                val fileIdHex = offer.fileId.key()
                val admission = multiPeerAdmission.claimIncoming(fileIdHex, peerId)
                if (admission == DesktopMultiPeerAdmission.IncomingResult.CONFLICT) {
                    // claimIncoming ties a file id to one peer. On CONFLICT the offer is rejected.
                    // Otherwise it is recorded, paused again if it was paused before, and accepted
                    // automatically only when it was accepted earlier and its recorded peer is
                    // missing or equals this peer.
                    fileSession.rejectIncoming(offer.fileId)
                    publish(status = "LAN: конфликт идентификатора файла от другого контакта отклонён")
                    return@DesktopLanFileSession
                }
                incoming[fileIdHex] = offer to fileSession
                if (fileIdHex in pausedIncoming) fileSession.pauseIncoming(offer.fileId)
                val mayResume = fileIdHex in acceptedIncoming &&
                    (acceptedIncomingPeers[fileIdHex] ?: peerId) == peerId &&
                    fileSession.accept(offer.fileId)
                publish(
                    status = if (mayResume) {
                        "LAN: входящий файл «${offer.displayName}» продолжен с проверенной части"
                    } else {
                        "LAN: входящий файл «${offer.displayName}» ожидает подтверждения"
                    },
                )
            },
                onProgress = { progress ->
                update(status = "LAN: ${progress.storedChunks}/${progress.chunkCount} частей", lastProgress = progress)
            },
                onCompleted = { fileIdHex, incomingTransfer ->
                if (incomingTransfer) {
                    // Finishing an incoming file clears all of its records, including the
                    // admission claim, so that file id can be claimed again later.
                    incoming.remove(fileIdHex)
                    multiPeerAdmission.releaseIncoming(fileIdHex, peerId)
                    acceptedIncoming.remove(fileIdHex)
                    acceptedIncomingPeers.remove(fileIdHex)
                    pausedIncoming.remove(fileIdHex)
                } else {
                    // A confirmed outgoing file leaves the per-peer queue and is handed to
                    // persistCompleted. Nothing is persisted if no queue entry matched.
                    outgoingByPeer[peerId]?.remove(fileIdHex)?.let(files::persistCompleted)
                }
                update(
                    status = if (incomingTransfer) "LAN: файл получен и проверен"
                    else "LAN: получатель подтвердил файл",
                    completedIncoming = snapshot.completedIncoming + if (incomingTransfer) 1 else 0,
                    completedOutgoing = snapshot.completedOutgoing + if (incomingTransfer) 0 else 1,
                )
                },
                onIncomingText = { message ->
                val timelineMessageId = lanChatLogicalMessageId(message.messageId) ?: message.messageId
                conversationStore.receive(
                    messageIdHex = timelineMessageId.toHex(),
                    peerIdHex = peerId,
                    timestampMs = message.timestampMs,
                    text = message.text,
                )
                update(status = "LAN: получено защищённое сообщение")
                true
                },
                onIncomingAction = { encoded ->
                val stored = actionStore.accept(
                    encoded = encoded,
                    peerId = connection.remotePeerId,
                    localPeerId = identity.peerId,
                    delivered = true,
                )
                val accepted = stored in setOf(
                    DesktopActionAcceptResult.ACCEPTED,
                    DesktopActionAcceptResult.DUPLICATE,
                ) && onIncomingAction(peerId, encoded)
                if (accepted) {
                    // An action counts as accepted only if the store returns ACCEPTED or DUPLICATE
                    // and the onIncomingAction callback agrees. That boolean is returned to the
                    // session.
                    update(status = "LAN: получено подписанное действие сообщения")
                }
                accepted
                },
                onChatAck = { ack ->
                if (actionStore.markDelivered(ack.messageId)) {
                    // An acknowledgement id is checked against pending actions first and then
                    // against messages. The circle acknowledgement callback receives it in every
                    // case.
                    update(status = "LAN: действие доставлено")
                } else if (conversationStore.markDelivered(ack.messageId.toHex())) {
                    update(status = "LAN: сообщение доставлено")
                }
                onCircleAck(peerId, ack.messageId.toHex())
                },
                onIncomingCircle = { encoded, fileSession ->
                val fileSigningKey = requireNotNull(fileSession.authenticatedRemoteSigningPublicKey())
                val fileNoiseKey = requireNotNull(fileSession.authenticatedRemoteNoisePublicKey())
                onIncomingCircle(peerId, fileSigningKey, fileNoiseKey, encoded).also {
                    // requireNotNull throws if the session exposes no key. The status line is
                    // published whatever the circle callback returns.
                    update(status = "LAN: получен защищённый Circle object")
                }
                },
                onAuthenticated = { authenticatedSession ->
                authenticatedSession.authenticatedRemoteSigningPublicKey()?.let { signingKey ->
                    trustedSigningKeys[peerId] = signingKey
                    // The signing key and fingerprint are kept in memory, and the peer joins
                    // knownTrustedPeers, even when persisting to the trust store fails. That
                    // failure only changes the status.
                    trustedNoiseFingerprints[peerId] = connection.remoteFingerprint
                    knownTrustedPeers += peerId
                    runCatching {
                        trustStore.remember(
                            peerIdHex = peerId,
                            noiseFingerprint = connection.remoteFingerprint,
                            signingPublicKey = signingKey,
                        )
                    }.onFailure { error ->
                        update(status = "LAN: связь подтверждена, но trust не сохранён: ${error.message}")
                    }
                }
                reconnectAttempts.remove(peerId)
                reconnectScheduled.remove(peerId)
                val offersResumed = outgoingByPeer[peerId].orEmpty().values.count { prepared ->
                    runCatching { authenticatedSession.offer(prepared) }.isSuccess
                }
                val pendingMessages = conversationStore.pendingFor(peerId)
                val messagesResumed = pendingMessages.count { message ->
                    runCatching {
                        // Reconnect counters are cleared first, so the next loss starts backoff
                        // again from attempt 1. Queued files, pending messages and pending actions
                        // are then replayed, and each count includes only the sends that
                        // succeeded.
                        authenticatedSession.sendText(
                            messageId = message.messageIdHex.hexBytes(),
                            text = message.text,
                            timestampMs = message.timestampMs,
                        )
                        // A message is marked sent only after sendText returns, so a failed resend
                        // stays pending for the next authentication.
                        conversationStore.markSent(message.messageIdHex)
                    }.isSuccess
                }
                val actionsResumed = actionStore
                    .pendingFor(connection.remotePeerId, identity.peerId)
                    .count { encoded -> runCatching { authenticatedSession.sendAction(encoded) }.getOrDefault(false) }
                publish(
                    status = if (offersResumed + messagesResumed + actionsResumed > 0) {
                        "LAN: защищённая связь восстановлена · файлов: $offersResumed · сообщений: $messagesResumed · действий: $actionsResumed"
                    } else {
                        "LAN: код подтверждён на обоих устройствах · защищённая передача разрешена"
                    },
                )
            },
                onError = { error ->
                sessions.remove(peerId, session)
                multiPeerAdmission.releaseSession(peerId)
                if (!sessions.containsKey(peerId)) {
                    // The two-argument remove drops only this session. The SAS is cleared only if
                    // no newer session for the peer is already registered.
                    sasByPeer.remove(peerId)
                }
                runCatching { connection.close() }
                publish(status = "LAN: защищённое соединение закрыто — ${error.message}")
                scheduleReconnect(peerId)
                },
                trustedRemoteSigningPublicKey = trustedKey,
            )
            // Admission is checked after the session is built. On DUPLICATE or CAPACITY_REACHED,
            // both the session and the connection are closed and nothing is registered.
            when (multiPeerAdmission.admitSession(peerId)) {
                DesktopMultiPeerAdmission.SessionResult.DUPLICATE -> {
                    session.close()
                    connection.close()
                    return
                }
                DesktopMultiPeerAdmission.SessionResult.CAPACITY_REACHED -> {
                    session.close()
                    connection.close()
                    publish(status = "LAN: достигнут безопасный предел одновременных соединений")
                    return
                }
                DesktopMultiPeerAdmission.SessionResult.ACCEPTED -> Unit
            }
            // The session is registered before start, so callbacks fired during start find it in
            // sessions.
            sasByPeer[peerId] = connection.pairingSas
            sessions[peerId] = session
            try {
                session.start()
            } catch (error: Exception) {
                // If start fails, the registration and the admission slot are undone, the
                // connection is closed, and the error goes back to the server or to connect.
                sessions.remove(peerId, session)
                multiPeerAdmission.releaseSession(peerId)
                connection.close()
                throw error
            }
            publish(status = "LAN: защищённое соединение установлено · SAS ${connection.pairingSas}")
        }
    }

    // Builds the peer list from four sources in order: discovered peers sorted by name, then
    // unlisted sessions, then trusted identities, then people metadata. Each later source skips
    // ids already listed, so a discovered peer that also has a session appears once, with live
    // data.
    @Synchronized
    private fun publish(
        status: String = snapshot.status,
        localPeerIdHex: String? = snapshot.localPeerIdHex,
    ) {
        // Before start, the people map is empty, so there are no aliases and no blocked flags.
        val people = if (::peopleStore.isInitialized) peopleStore.snapshot() else emptyMap()
        val trustedAttachmentPeers = resolveDesktopTrustedAttachmentPeerIds(
            trustedPeerIds = knownTrustedPeers,
            blockedPeerIds = people.filterValues(DesktopPersonMetadata::blocked).keys,
        )
        val peers = (discovered.values.map { peer ->
            val saved = people[peer.peerIdHex] ?: DesktopPersonMetadata()
            val session = sessions[peer.peerIdHex]
            DesktopLanPeerView(
                peerIdHex = peer.peerIdHex,
                displayName = saved.alias.ifBlank { peer.displayName },
                address = peer.addresses.joinToString { it.hostAddress },
                connected = session != null,
                authenticated = session?.isAuthenticated == true,
                pairingSas = sasByPeer[peer.peerIdHex],
                noiseFingerprint = session?.remoteNoiseFingerprint,
                signingFingerprint = session?.authenticatedRemoteSigningPublicKey()?.let(::sha256Hex),
                muted = saved.muted,
                blocked = saved.blocked,
                profileName = peer.profileName,
                deviceName = peer.deviceName,
            )
        }.sortedBy { it.displayName.lowercase() }.toMutableList())
        // Sessions without a discovery record, for example inbound connections, appear as
        // connected, with a placeholder name unless an alias is set.
        sessions.keys.filter { peerId -> peers.none { it.peerIdHex == peerId } }.forEach { peerId ->
            val saved = people[peerId] ?: DesktopPersonMetadata()
            peers += DesktopLanPeerView(
                peerIdHex = peerId,
                displayName = saved.alias.ifBlank { "ChatOffline peer" },
                address = "входящее LAN-соединение",
                connected = true,
                authenticated = sessions[peerId]?.isAuthenticated == true,
                pairingSas = sasByPeer[peerId],
                noiseFingerprint = sessions[peerId]?.remoteNoiseFingerprint,
                signingFingerprint = sessions[peerId]?.authenticatedRemoteSigningPublicKey()?.let(::sha256Hex),
                muted = saved.muted,
                blocked = saved.blocked,
            )
        }
        // Trusted identities that are offline appear with their stored fingerprints but are never
        // shown as connected or authenticated.
        if (::trustStore.isInitialized) {
            trustStore.trustedIdentities()
                .filter { identity -> peers.none { it.peerIdHex == identity.peerIdHex } }
                .forEach { identity ->
                val saved = people[identity.peerIdHex] ?: DesktopPersonMetadata()
                peers += DesktopLanPeerView(
                    peerIdHex = identity.peerIdHex,
                    displayName = saved.alias.ifBlank { "Проверенный контакт" },
                    address = "вне локальной сети",
                    connected = false,
                    authenticated = false,
                    noiseFingerprint = identity.noiseFingerprint,
                    signingFingerprint = sha256Hex(identity.signingPublicKey),
                    muted = saved.muted,
                    blocked = saved.blocked,
                )
            }
        }
        // Contacts known only from local metadata, such as an alias or a block, are listed last
        // with no fingerprints.
        people.filterKeys { peerId -> peers.none { it.peerIdHex == peerId } }.forEach { (peerId, saved) ->
            peers += DesktopLanPeerView(
                peerIdHex = peerId,
                displayName = saved.alias.ifBlank { "Локальный контакт" },
                address = "вне локальной сети",
                connected = false,
                authenticated = false,
                muted = saved.muted,
                blocked = saved.blocked,
            )
        }
        val currentSnapshot = snapshot
        // storedChunks counts the chunk indices present on disk, or is 0 when the session has no
        // prepared file for that offer yet.
        val visibleIncoming = incoming.map { (fileIdHex, pair) ->
            val (offer, fileSession) = pair
            val prepared = fileSession.incomingPrepared(offer.fileId)
            DesktopLanIncomingView(
                fileIdHex = fileIdHex,
                displayName = offer.displayName,
                byteCount = offer.byteCount,
                peerIdHex = fileSession.remotePeerIdHex(),
                storedChunks = prepared?.let(files::presentIndices)?.size ?: 0,
                chunkCount = offer.chunkCount,
                accepted = fileIdHex in acceptedIncoming,
                paused = fileIdHex in pausedIncoming || fileSession.isIncomingPaused(offer.fileId),
            )
        }.sortedBy { it.displayName.lowercase() }
        // The conversation view in the snapshot is whatever actionStore.resolve produces from the
        // current conversations.
        val actionDecisions = actionStore.resolve(
            conversations = conversationStore.snapshot(),
            localPeerId = identity.peerId,
        )
        snapshot = currentSnapshot.copy(
            status = status,
            localPeerIdHex = localPeerIdHex,
            peers = peers,
            incoming = visibleIncoming,
            conversations = actionDecisions,
            trustedPeerIds = trustedAttachmentPeers,
        )
        // onSnapshot runs while the runtime lock is held.
        onSnapshot(snapshot)
    }

    // Merges the given transfer fields into the snapshot, then calls publish, which rebuilds
    // everything else and emits it.
    @Synchronized
    private fun update(
        status: String = snapshot.status,
        lastProgress: DesktopLanTransferProgress? = snapshot.lastProgress,
        completedIncoming: Int = snapshot.completedIncoming,
        completedOutgoing: Int = snapshot.completedOutgoing,
    ) {
        snapshot = snapshot.copy(
            status = status,
            lastProgress = lastProgress,
            completedIncoming = completedIncoming,
            completedOutgoing = completedOutgoing,
        )
        publish()
    }


    // compareAndSet makes close run only once. Discovery stops first, then sessions and the
    // server, and the stores are closed last.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        discovery?.close()
        discovery = null
        sessions.values.forEach { session -> runCatching { session.close() } }
        sessions.clear()
        multiPeerAdmission.clearSessions()
        server?.close()
        server = null
        reconnectScheduled.clear()
        // shutdownNow drops reconnect tasks that have not run yet, and each running task checks
        // closed before dialling.
        reconnectExecutor.shutdownNow()
        conversationStore.close()
        actionStore.close()
    }

    // A reconnect is scheduled only for trusted peers without a session, and only by the side
    // whose hex id compares lower. For example, local "0a…" against peer "1f…" dials, while the
    // reverse waits. The comparison is valid because both ids are 16 lowercase hex characters.
    private fun scheduleReconnect(peerIdHex: String, immediate: Boolean = false) {
        if (closed.get() || peerIdHex !in knownTrustedPeers || sessions.containsKey(peerIdHex)) return
        // Only the peer with the lower id initiates the reconnect.
        if (identity.peerId.toHex() >= peerIdHex) return
        if (!reconnectScheduled.add(peerIdHex)) return
        // merge returns the new count (1, 2, 3…). An immediate reconnect still counts as an
        // attempt but is scheduled with no delay.
        val attempt = reconnectAttempts.merge(peerIdHex, 1, Int::plus) ?: 1
        val delayMillis = if (immediate) 0L else DesktopReconnectBackoff.delayMillis(attempt)
        reconnectExecutor.schedule(
            {
                // The pending flag is cleared before dialling, so the recursive call after a
                // failure can schedule the next attempt with backoff.
                reconnectScheduled.remove(peerIdHex)
                if (closed.get() || sessions.containsKey(peerIdHex)) return@schedule
                if (!runCatching { connect(peerIdHex) }.getOrDefault(false)) {
                    scheduleReconnect(peerIdHex)
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    // Finds the peer id by the session's identity in sessions, and returns "unknown" once the
    // session has been removed.
    private fun DesktopLanFileSession.remotePeerIdHex(): String =
        sessions.entries.firstOrNull { it.value === this }?.key ?: "unknown"

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    private companion object {
        const val MAX_CONCURRENT_RECONNECTS = 4
    }
}

private fun FileId.key(): String = copyBytes().toHex()

/**
 * Writes two lowercase digits per byte, for example 0x0A becomes "0a".
 */
private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

/**
 * Picks the peer to address: the requested peer, else the bound peer, else the only authenticated peer.
 * Returns null when bound and requested peers disagree or the chosen peer is not authenticated.
 */
internal fun resolveDesktopLanRecipient(
    boundPeerIdHex: String?,
    requestedPeerIdHex: String?,
    authenticatedPeerIds: Set<String>,
): String? {
    // All comparisons are case-insensitive. For example, bound "ab…" with no request and
    // authenticated {"AB…"} resolves to "ab…". With nothing bound or requested and two
    // authenticated peers, the result is null.
    val authenticated = authenticatedPeerIds.mapTo(mutableSetOf()) { peer -> peer.lowercase() }
    val bound = boundPeerIdHex?.lowercase()
    val requested = requestedPeerIdHex?.lowercase()
    if (bound != null && requested != null && bound != requested) return null
    val recipient = requested ?: bound ?: authenticated.singleOrNull()
    return recipient?.takeIf(authenticated::contains)
}

/** Normalized trusted peer ids with the blocked ones removed. */
internal fun resolveDesktopTrustedAttachmentPeerIds(
    trustedPeerIds: Set<String>,
    blockedPeerIds: Set<String>,
): Set<String> {
    // Invalid ids are dropped from both sets. The linked set keeps the trusted ids in their input
    // order.
    val blocked = blockedPeerIds.mapNotNullTo(mutableSetOf(), ::normalizeDesktopAttachmentPeerId)
    return trustedPeerIds
        .mapNotNullTo(linkedSetOf(), ::normalizeDesktopAttachmentPeerId)
        .minus(blocked)
}

/** Lowercases the id and accepts it only as 16 hex characters. */
private fun normalizeDesktopAttachmentPeerId(peerIdHex: String): String? =
    peerIdHex.lowercase().takeIf { candidate ->
        candidate.length == 16 && candidate.all { character -> character in "0123456789abcdef" }
    }

/**
 * Accepts only even-length lowercase hex and throws otherwise. For example, "0aff" becomes [0x0A,
 * 0xFF].
 */
private fun String.hexBytes(): ByteArray {
    require(length % 2 == 0 && all { character -> character in "0123456789abcdef" })
    return chunked(2)
        .map { pair -> pair.toInt(16).toByte() }
        .toByteArray()
}
