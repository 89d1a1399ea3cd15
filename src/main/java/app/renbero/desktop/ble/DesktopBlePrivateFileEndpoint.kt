/*
 * Sends and receives sealed private messages with trusted peers over BLE mesh links: file
 * transfer, trust control and delivery acks. Incoming packets are decoded and, if fragmented,
 * reassembled. They must match a link bound by a signed announce, and are then unsealed with the
 * local noise key and checked before reaching the file or trust-control callbacks. Outgoing
 * messages are sealed to the bound peer's noise static, split into wire packets and kept pending,
 * in memory and in the journal when one is given, until a delivery ack removes them; they are
 * replayed when the peer re-announces or a retry method is called. Received ids are kept for 24
 * hours so duplicates are re-acked without redelivery, and every public method is synchronized on
 * the instance.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.DesktopNoiseCrypto
import app.renbero.shared.file.FileAccept
import app.renbero.shared.file.FileAck
import app.renbero.shared.file.FileAckStatus
import app.renbero.shared.file.FileChunk
import app.renbero.shared.file.FileKey
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileTransferMessage
import app.renbero.shared.file.FileWant
import java.security.SecureRandom

/**
 * Two lowercase hex digits per byte, negative bytes included, so an 8-byte id always gives 16
 * characters that hexBytes can parse back.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Accepts only 16 lowercase hex characters and returns 8 bytes, e.g. "0102030405060708" gives
 * bytes 1 to 8. Anything else throws IllegalArgumentException; sendFile and sendTrustControl catch
 * it with runCatching, while ids taken from trusted identities and bindings are parsed directly.
 */
private fun String.hexBytes(): ByteArray {
    require(length == 16 && all { it in "0123456789abcdef" })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

/**
 * sendPackets returns whether the link took the packets. onFileMessage and onTrustControl return
 * whether the application accepted a message; trust control is refused unless a handler is given.
 * onSnapshot receives each published snapshot while the lock is held. Without a deliveryJournal,
 * pending state lives only in memory and a send the link refuses is dropped at once.
 */
internal class DesktopBlePrivateFileEndpoint(
    private val identity: DesktopLanIdentity,
    private val trustedIdentities: () -> List<DesktopLanTrustedIdentity>,
    private val sendPackets: (String, List<ByteArray>) -> Boolean,
    private val onFileMessage: (String, FileTransferMessage) -> Boolean,
    private val onTrustControl: (String, ByteArray) -> Boolean = { _, _ -> false },
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
    private val deliveryJournal: DesktopBleDeliveryJournal? = null,
    private val onSnapshot: (DesktopBlePrivateFileSnapshot) -> Unit = {},
) {
    // A link whose announce matched a trusted identity; noiseStatic is the key announced on that
    // link, used to seal outgoing mail and to check incoming envelopes.
    private data class Binding(
        val linkId: String,
        val trusted: DesktopLanTrustedIdentity,
        val noiseStatic: ByteArray,
    )

    // The link chosen for a sealed message and its encoded wire packets, fragmented when needed.
    private data class Outbound(
        val linkId: String,
        val packets: List<ByteArray>,
    )

    // Link id to bound peer. bind drops older links for the same peer, so each peer has at most
    // one entry, which createPrivate and the retry methods need because they require exactly one
    // match.
    private val bindings = LinkedHashMap<String, Binding>()
    // Per-link time of the last send or replay; bind uses it to limit automatic replay to once per
    // MIN_REPLAY_INTERVAL_MS.
    private val lastReplayAttemptMsByLink = LinkedHashMap<String, Long>()
    // Partial fragment sets per link, cleared when a link disconnects or is replaced by a newer
    // link for the same peer.
    private val fragments = DesktopMeshFragmentReassembler(clock)
    // Outgoing messages awaiting a delivery ack, keyed by key(peer, messageId) and reloaded from
    // the journal so replay survives a restart. The two indexes below are built from it, so they
    // must be declared after it.
    private val pending = deliveryJournal
        ?.snapshot(DesktopBleDeliveryKind.PENDING)?.associateBy { it.key }?.toMutableMap()
        ?: mutableMapOf()
    // Rebuilds which pending records are incoming-request replies, so retryPendingIncomingRequest
    // can tell ACCEPT from WANT after a restart.
    private val pendingIncomingRequestKinds = pending.values.mapNotNull {
        when (it.purpose) {
            DesktopBleDeliveryPurpose.INCOMING_ACCEPT -> it.key to PendingIncomingRequestKind.ACCEPT
            DesktopBleDeliveryPurpose.INCOMING_WANT -> it.key to PendingIncomingRequestKind.WANT
            else -> null
        }
    }.toMap().toMutableMap()
    // Same rebuild for pending VERIFIED_COMPLETE acks, which retryPendingVerifiedAck searches.
    private val pendingVerifiedAckKeys = pending.values
        .filter { it.purpose == DesktopBleDeliveryPurpose.VERIFIED_COMPLETE_ACK }
        .mapTo(mutableSetOf()) { it.key }
    // Received message keys with their accept time, used to suppress duplicates; entries older
    // than ACCEPTED_ID_TTL_MS are pruned on each receipt.
    private val accepted = deliveryJournal
        ?.snapshot(DesktopBleDeliveryKind.ACCEPTED)?.associate { it.key to it.createdAtMs }?.toMutableMap()
        ?: mutableMapOf()
    // Counters reported in snapshots; they start at zero with each instance and are not journaled.
    private var sentFiles = 0L
    private var replayedFiles = 0L
    private var replayedTrustControls = 0L
    private var receivedFiles = 0L
    private var acksSent = 0L
    private var acksReceived = 0L
    private var rejected = 0L
    private var receivedOffers = 0L
    private var receivedKeys = 0L
    private var receivedChunks = 0L
    private var receivedOtherFileMessages = 0L
    private var applicationRejectedFileMessages = 0L

    @Synchronized fun receive(linkId: String, rawPacket: ByteArray): Boolean {
        // A packet that fails to decode counts as rejected instead of throwing.
        val packet = DesktopMeshPacketCodec.decode(rawPacket) ?: return reject()
        return when (packet.type) {
            // fragment packet
            DesktopMeshPacketCodec.TYPE_FRAGMENT -> when (val merged = fragments.offer(linkId, packet)) {
                // An unfinished fragment set is not an error, so the result is true and no
                // snapshot is published.
                DesktopMeshFragmentIngress.Incomplete -> true
                DesktopMeshFragmentIngress.Invalid -> reject()
                is DesktopMeshFragmentIngress.Complete ->
                    receiveDecoded(linkId, merged.packet, merged.contributingLinks.size > 1)
            }
            else -> receiveDecoded(linkId, packet)
        }
    }

    // Returns the new 8-byte message id, or null when encoding fails, the body is too large, the
    // peer id is malformed, the peer has no single trusted binding, or the journal refuses the
    // record. With a journal the id is returned even if the link refuses the packets, because the
    // record stays pending for replay.
    @Synchronized fun sendFile(peerIdHex: String, message: FileTransferMessage): ByteArray? {
        // After this point the encoded bytes are zeroed in the finally block on every exit.
        val encoded = runCatching { FileProtocolCodec.encode(message) }.getOrNull() ?: return null
        return try {
            // upper bound on the encoded body size
            if (encoded.size > DesktopPrivateEnvelopeCodec.MAX_BODY_BYTES) return null
            val normalizedPeer = peerIdHex.lowercase()
            val peerId = runCatching { normalizedPeer.hexBytes() }.getOrNull() ?: return null
            // Throws IllegalStateException if 16 random ids all collide; the finally block still
            // zeroes the encoded bytes.
            val messageId = generateMessageId(normalizedPeer)
            val outbound = createPrivate(
                normalizedPeer,
                DesktopPrivateMessageType.FILE_TRANSFER,
                messageId,
                encoded,
            ) ?: return null
            // The purpose is journaled so the ACCEPT, WANT and verified-ack indexes can be rebuilt
            // at construction.
            val record = DesktopBleDeliveryRecord(
                kind = DesktopBleDeliveryKind.PENDING,
                peerId = peerId,
                messageId = messageId,
                createdAtMs = clock(),
                packets = outbound.packets,
                purpose = when (message) {
                    is FileAccept -> DesktopBleDeliveryPurpose.INCOMING_ACCEPT
                    is FileWant -> DesktopBleDeliveryPurpose.INCOMING_WANT
                    is FileAck -> if (message.status == FileAckStatus.VERIFIED_COMPLETE) {
                        DesktopBleDeliveryPurpose.VERIFIED_COMPLETE_ACK
                    } else DesktopBleDeliveryPurpose.GENERIC
                    else -> DesktopBleDeliveryPurpose.GENERIC
                },
            )
            // Journal first, then memory, so a refused journal write leaves no in-memory trace.
            if (deliveryJournal?.put(record) == false) return null
            pending[record.key] = record.deepCopy()
            when (message) {
                is FileAccept -> pendingIncomingRequestKinds[record.key] =
                    PendingIncomingRequestKind.ACCEPT
                is FileWant -> pendingIncomingRequestKinds[record.key] =
                    PendingIncomingRequestKind.WANT
                is FileAck -> if (message.status == FileAckStatus.VERIFIED_COMPLETE) {
                    pendingVerifiedAckKeys += record.key
                }
                else -> Unit
            }
            val delivered = sendPackets(outbound.linkId, outbound.packets)
            // Without a journal a refused send is rolled back from all three maps, so nothing will
            // ever retry it.
            if (!delivered && deliveryJournal == null) {
                pending.remove(record.key)
                pendingIncomingRequestKinds.remove(record.key)
                pendingVerifiedAckKeys.remove(record.key)
                return null
            }
            // Stamping the link makes an announce within MIN_REPLAY_INTERVAL_MS skip replaying
            // what was just sent.
            if (deliveryJournal != null) lastReplayAttemptMsByLink[outbound.linkId] = clock()
            // sentFiles counts only sends the link accepted.
            if (delivered) sentFiles++
            publish()
            messageId
        } finally {
            encoded.fill(0)
        }
    }

    // Same flow as sendFile for an already encoded trust-control body, which is not zeroed here;
    // an empty body is refused and no send counter changes.
    @Synchronized fun sendTrustControl(peerIdHex: String, encoded: ByteArray): ByteArray? {
        if (encoded.isEmpty() || encoded.size > DesktopPrivateEnvelopeCodec.MAX_BODY_BYTES) return null
        val normalizedPeer = peerIdHex.lowercase()
        val peerId = runCatching { normalizedPeer.hexBytes() }.getOrNull() ?: return null
        val messageId = generateMessageId(normalizedPeer)
        val outbound = createPrivate(
            normalizedPeer,
            DesktopPrivateMessageType.TRUST_CONTROL,
            messageId,
            encoded,
        ) ?: return null
        val record = DesktopBleDeliveryRecord(
            DesktopBleDeliveryKind.PENDING,
            peerId,
            messageId,
            clock(),
            outbound.packets,
            DesktopBleDeliveryPurpose.TRUST_CONTROL,
        )
        if (deliveryJournal?.put(record) == false) return null
        pending[record.key] = record.deepCopy()
        val delivered = sendPackets(outbound.linkId, outbound.packets)
        if (!delivered && deliveryJournal == null) {
            pending.remove(record.key)
            return null
        }
        if (deliveryJournal != null) lastReplayAttemptMsByLink[outbound.linkId] = clock()
        publish()
        return messageId
    }

    // Forgets the link's binding, replay stamp and partial fragments; pending records stay, so
    // they replay when the peer announces on a link again.
    @Synchronized fun disconnected(linkId: String) {
        bindings.remove(linkId)
        lastReplayAttemptMsByLink.remove(linkId)
        fragments.clear(linkId)
        publish()
    }

    @Synchronized fun currentSnapshot(): DesktopBlePrivateFileSnapshot = snapshot()

    // Resends the newest pending ACCEPT reply to a peer, or the newest WANT when afterKey is true.
    // Returns false if the peer has no single binding, its trust changed, nothing matches, the
    // frames fail validation or the link refuses; the record stays pending in every case.
    @Synchronized fun retryPendingIncomingRequest(
        peerIdHex: String,
        afterKey: Boolean,
    ): Boolean {
        val normalized = peerIdHex.lowercase()
        val expectedKind = if (afterKey) PendingIncomingRequestKind.WANT
        else PendingIncomingRequestKind.ACCEPT
        val binding = bindings.values.singleOrNull { it.trusted.peerIdHex == normalized }
            ?: return false
        if (!trustStillMatches(binding)) return false
        val record = pending.values
            .asSequence()
            .filter {
                it.peerId.hex() == normalized &&
                    pendingIncomingRequestKinds[it.key] == expectedKind
            }
            .maxByOrNull { it.createdAtMs }
            ?: return false
        if (!validReplay(record)) return false
        // Sends copies, leaving the stored packets untouched whatever sendPackets does with its
        // list.
        val replayPackets = record.packets.map { it.copyOf() }
        if (!sendPackets(binding.linkId, replayPackets)) return false
        lastReplayAttemptMsByLink[binding.linkId] = clock()
        replayedFiles++
        publish()
        return true
    }

    // Same flow as retryPendingIncomingRequest, limited to pending VERIFIED_COMPLETE acks; a
    // successful resend counts as a replayed file message.
    @Synchronized fun retryPendingVerifiedAck(peerIdHex: String): Boolean {
        val normalized = peerIdHex.lowercase()
        val binding = bindings.values.singleOrNull { it.trusted.peerIdHex == normalized }
            ?: return false
        if (!trustStillMatches(binding)) return false
        val record = pending.values
            .asSequence()
            .filter {
                it.peerId.hex() == normalized && it.key in pendingVerifiedAckKeys
            }
            .maxByOrNull { it.createdAtMs }
            ?: return false
        if (!validReplay(record)) return false
        val packets = record.packets.map { it.copyOf() }
        if (!sendPackets(binding.linkId, packets)) return false
        lastReplayAttemptMsByLink[binding.linkId] = clock()
        replayedFiles++
        publish()
        return true
    }

    // Same flow for the newest pending trust-control message, counted separately as a replayed
    // trust control.
    @Synchronized fun retryPendingTrustControl(peerIdHex: String): Boolean {
        val normalized = peerIdHex.lowercase()
        val binding = bindings.values.singleOrNull { it.trusted.peerIdHex == normalized }
            ?: return false
        if (!trustStillMatches(binding)) return false
        val record = pending.values
            .asSequence()
            .filter {
                it.peerId.hex() == normalized &&
                    it.purpose == DesktopBleDeliveryPurpose.TRUST_CONTROL
            }
            .maxByOrNull { it.createdAtMs }
            ?: return false
        if (!validReplay(record)) return false
        val packets = record.packets.map { it.copyOf() }
        if (!sendPackets(binding.linkId, packets)) return false
        lastReplayAttemptMsByLink[binding.linkId] = clock()
        replayedTrustControls++
        publish()
        return true
    }

    // The sender must match exactly one trusted identity. Announces go to bind; anything else must
    // be sealed mail for this peer that opens, decodes and passes the envelope check before it is
    // dispatched by type.
    private fun receiveDecoded(
        linkId: String,
        packet: DesktopMeshPacket,
        allowAuthenticatedIdentityRoute: Boolean = false,
    ): Boolean {
        val senderHex = packet.senderId.hex()
        val trusted = trustedIdentities().singleOrNull { it.peerIdHex == senderHex } ?: return reject()
        // announce packet
        if (packet.type == DesktopMeshPacketCodec.TYPE_ANNOUNCE) return bind(linkId, packet, trusted)
        // Prefers the receiving link's binding; only a packet reassembled across links may fall
        // back to the sender's binding on another link.
        val binding = bindings[linkId]?.takeIf { it.trusted.peerIdHex == senderHex }
            ?: if (allowAuthenticatedIdentityRoute) {
                bindings.values.singleOrNull { it.trusted.peerIdHex == senderHex }
            } else null
        // only sealed private packets addressed to this peer over a bound link are accepted
        if (
            packet.type != DesktopMeshPacketCodec.TYPE_SEALED_MAIL ||
            !(packet.recipientId?.contentEquals(identity.peerId) == true) ||
            binding == null
        ) return reject()
        // A signature is checked only when present; sealed mail built by createPrivate carries
        // none.
        if (packet.signature != null && !DesktopMeshPacketCodec.verify(packet, trusted.signingPublicKey)) {
            return reject()
        }
        // Checked again because the trusted list may have changed since bind.
        if (!trustStillMatches(binding)) return reject()
        // The private key copy and the opened envelope bytes are both zeroed after use, also when
        // an early return fires inside the try.
        val envelopeBytes = run {
            val key = identity.noisePrivateKey()
            try {
                DesktopSealedBox.open(key, packet.payload) ?: return reject()
            } finally {
                key.fill(0)
            }
        }
        val envelope = try {
            DesktopPrivateEnvelopeCodec.decode(envelopeBytes) ?: return reject()
        } finally {
            envelopeBytes.fill(0)
        }
        // The envelope is checked against the trusted identity, the noise static announced on this
        // link and the current time.
        if (!DesktopPrivateEnvelopeCodec.accepts(envelope, trusted, binding.noiseStatic, clock())) return reject()
        return when (envelope.type) {
            DesktopPrivateMessageType.FILE_TRANSFER -> receiveFile(binding, envelope)
            DesktopPrivateMessageType.TRUST_CONTROL -> receiveTrustControl(binding, envelope)
            DesktopPrivateMessageType.DELIVERY_ACK -> {
                // An ack counts only for a message still pending here; an unknown or repeated ack
                // is rejected.
                val deliveryKey = key(senderHex, envelope.messageId)
                if (!pending.containsKey(deliveryKey)) return reject()
                // The journal entry is removed first, so memory is never cleared while the journal
                // still holds the record.
                if (deliveryJournal?.remove(
                        DesktopBleDeliveryKind.PENDING,
                        packet.senderId,
                        envelope.messageId,
                    ) == false
                ) return reject()
                pending.remove(deliveryKey)
                pendingIncomingRequestKinds.remove(deliveryKey)
                pendingVerifiedAckKeys.remove(deliveryKey)
                acksReceived++
                publish()
                true
            }
            else -> reject()
        }
    }

    // The announce signature must verify and the announced keys must match the trusted entry. The
    // sender id must equal the first 8 bytes of the SHA-256 of the announced noise static, and
    // that hash must equal the trusted noise fingerprint.
    private fun bind(linkId: String, packet: DesktopMeshPacket, trusted: DesktopLanTrustedIdentity): Boolean {
        if (!DesktopMeshPacketCodec.verify(packet, trusted.signingPublicKey)) return reject()
        val announce = DesktopBleAnnounceIdentity.decode(packet.payload) ?: return reject()
        val remoteFingerprint = DesktopNoiseCrypto.sha256(announce.noiseStatic)
        if (!announce.signingPublic.contentEquals(trusted.signingPublicKey) ||
            !packet.senderId.contentEquals(remoteFingerprint.copyOfRange(0, 8)) ||
            packet.senderId.hex() != trusted.peerIdHex ||
            remoteFingerprint.hex() != trusted.noiseFingerprint
        ) return reject()
        val current = bindings[linkId]
        // A link already bound to another peer cannot be taken over; a re-announce by the same
        // peer just refreshes the binding.
        if (current != null && current.trusted.peerIdHex != trusted.peerIdHex) return reject()
        // Every other link bound to this peer is dropped with its replay stamp and fragments,
        // keeping one link per peer.
        val staleLinks = bindings
            .filter { (otherLinkId, otherBinding) ->
                otherLinkId != linkId && otherBinding.trusted.peerIdHex == trusted.peerIdHex
            }
            .map { it.key }
        staleLinks.forEach {
            bindings.remove(it)
            lastReplayAttemptMsByLink.remove(it)
            fragments.clear(it)
        }
        // Storing a copy of the signing key means later changes to the trusted entry's array
        // cannot alter what trustStillMatches compares against.
        bindings[linkId] = Binding(linkId, trusted.copy(signingPublicKey = trusted.signingPublicKey.copyOf()), announce.noiseStatic)
        val now = clock()
        val lastReplay = lastReplayAttemptMsByLink[linkId]
        val hasReplayableWork = pending.values.any {
            it.peerId.hex() == trusted.peerIdHex && it.packets.isNotEmpty()
        }
        // Replays if there was no earlier attempt, if the clock went backwards, or if at least
        // MIN_REPLAY_INTERVAL_MS has passed. Example: last attempt at 5,000 ms and an announce at
        // 12,000 ms gives 7,000 < 10,000, so nothing is resent; at 15,000 ms it replays.
        if (hasReplayableWork && (
                lastReplay == null || now < lastReplay ||
                    now - lastReplay >= MIN_REPLAY_INTERVAL_MS
                )
        ) {
            lastReplayAttemptMsByLink[linkId] = now
            replayPending(linkId, trusted.peerIdHex)
        }
        publish()
        return true
    }

    // An id already accepted is re-acked without reaching onFileMessage again. A new message goes
    // to the application first; only if it agrees is the id journaled, remembered and acked.
    private fun receiveFile(binding: Binding, envelope: DesktopPrivateEnvelope): Boolean {
        pruneAccepted()
        val deliveryKey = key(binding.trusted.peerIdHex, envelope.messageId)
        if (deliveryKey in accepted) return sendAck(binding.trusted.peerIdHex, envelope.messageId)
        val message = FileProtocolCodec.decode(envelope.body) ?: return reject()
        if (!onFileMessage(binding.trusted.peerIdHex, message)) {
            applicationRejectedFileMessages++
            return reject()
        }
        if (deliveryJournal?.put(
                DesktopBleDeliveryRecord(
                    kind = DesktopBleDeliveryKind.ACCEPTED,
                    peerId = binding.trusted.peerIdHex.hexBytes(),
                    messageId = envelope.messageId,
                    createdAtMs = clock(),
                ),
            ) == false
        ) return reject()
        accepted[deliveryKey] = clock()
        // Keeps the in-memory set within MAX_ACCEPTED_IDS by dropping the earliest inserted key;
        // the journal is not touched here.
        if (accepted.size > MAX_ACCEPTED_IDS) accepted.remove(accepted.keys.first())
        receivedFiles++
        when (message) {
            is FileOffer -> receivedOffers++
            is FileKey -> receivedKeys++
            is FileChunk -> receivedChunks++
            else -> receivedOtherFileMessages++
        }
        // The result reports whether the ack went out; the message is already accepted and counted
        // either way.
        val acked = sendAck(binding.trusted.peerIdHex, envelope.messageId)
        publish()
        return acked
    }

    // Same duplicate handling and order as receiveFile; the body is passed to onTrustControl as a
    // copy, and trust-control messages do not touch the file counters.
    private fun receiveTrustControl(binding: Binding, envelope: DesktopPrivateEnvelope): Boolean {
        pruneAccepted()
        val deliveryKey = key(binding.trusted.peerIdHex, envelope.messageId)
        if (deliveryKey in accepted) return sendAck(binding.trusted.peerIdHex, envelope.messageId)
        if (!onTrustControl(binding.trusted.peerIdHex, envelope.body.copyOf())) return reject()
        if (deliveryJournal?.put(
                DesktopBleDeliveryRecord(
                    kind = DesktopBleDeliveryKind.ACCEPTED,
                    peerId = binding.trusted.peerIdHex.hexBytes(),
                    messageId = envelope.messageId,
                    createdAtMs = clock(),
                ),
            ) == false
        ) return reject()
        accepted[deliveryKey] = clock()
        if (accepted.size > MAX_ACCEPTED_IDS) accepted.remove(accepted.keys.first())
        val acked = sendAck(binding.trusted.peerIdHex, envelope.messageId)
        publish()
        return acked
    }

    // An ack reuses the acked message id as its own envelope id and has an empty body; it is sent
    // once and never kept as pending.
    private fun sendAck(peerIdHex: String, messageId: ByteArray): Boolean {
        val sent = sendPrivate(peerIdHex, DesktopPrivateMessageType.DELIVERY_ACK, messageId, ByteArray(0))
        if (sent) acksSent++
        return sent
    }

    private fun sendPrivate(
        peerIdHex: String,
        type: DesktopPrivateMessageType,
        messageId: ByteArray,
        body: ByteArray,
    ): Boolean {
        val outbound = createPrivate(peerIdHex, type, messageId, body) ?: return false
        return sendPackets(outbound.linkId, outbound.packets)
    }

    // Needs exactly one binding for the peer and a still-matching trust entry. The envelope is
    // sealed to that binding's noise static and the clear bytes are zeroed; returns null if
    // fragmenting or encoding throws.
    private fun createPrivate(
        peerIdHex: String,
        type: DesktopPrivateMessageType,
        messageId: ByteArray,
        body: ByteArray,
    ): Outbound? {
        val binding = bindings.values.singleOrNull { it.trusted.peerIdHex == peerIdHex } ?: return null
        if (!trustStillMatches(binding)) return null
        val clear = DesktopPrivateEnvelopeCodec.create(identity, clock(), type, messageId, body)
        val encrypted = try {
            DesktopSealedBox.seal(binding.noiseStatic, clear)
        } finally {
            clear.fill(0)
        }
        // The recipient id is the 8 bytes parsed from the peer's hex id.
        val packet = DesktopMeshPacket(
            type = DesktopMeshPacketCodec.TYPE_SEALED_MAIL,
            ttl = 3,
            timestampMs = clock(),
            senderId = identity.peerId,
            recipientId = peerIdHex.hexBytes(),
            payload = encrypted,
            signature = null,
        )
        val wirePackets = runCatching {
            DesktopMeshFragmentCodec.split(packet).map(DesktopMeshPacketCodec::encode)
        }.getOrNull() ?: return null
        return Outbound(binding.linkId, wirePackets)
    }

    // Resends each replayable pending record for the peer on the given link, oldest first. Records
    // that fail validReplay or that the link refuses stay pending and are not counted.
    private fun replayPending(linkId: String, peerIdHex: String) {
        pending.values
            .filter { it.peerId.hex() == peerIdHex && it.packets.isNotEmpty() }
            .sortedBy { it.createdAtMs }
            .forEach { record ->
                if (validReplay(record)) {
                    val replayPackets = record.packets.map { it.copyOf() }
                    val delivered = sendPackets(linkId, replayPackets)
                    if (delivered && record.purpose == DesktopBleDeliveryPurpose.TRUST_CONTROL)
                        replayedTrustControls++
                    else if (delivered) replayedFiles++
                }
            }
    }

    private fun validReplay(record: DesktopBleDeliveryRecord): Boolean = record.hasValidSealedFrames(identity.peerId)

    // True only while the trusted list still holds the same peer id, noise fingerprint and signing
    // key the binding was made with.
    private fun trustStillMatches(binding: Binding): Boolean = trustedIdentities().any {
        it.peerIdHex == binding.trusted.peerIdHex &&
            it.noiseFingerprint == binding.trusted.noiseFingerprint &&
            it.signingPublicKey.contentEquals(binding.trusted.signingPublicKey)
    }

    // Example: at 90,000,000 ms the cutoff is 90,000,000 − 86,400,000 = 3,600,000, so ids accepted
    // before 3,600,000 ms are forgotten.
    private fun pruneAccepted() {
        val cutoff = clock() - ACCEPTED_ID_TTL_MS
        accepted.entries.removeAll { it.value < cutoff }
    }

    // Draws random 8-byte ids until one is unused in both pending and accepted for this peer, and
    // throws IllegalStateException after 16 tries.
    private fun generateMessageId(peerIdHex: String): ByteArray {
        repeat(16) {
            val candidate = ByteArray(8).also(random::nextBytes)
            val key = key(peerIdHex, candidate)
            if (key !in pending && key !in accepted) return candidate
        }
        error("cannot allocate unique BLE delivery message ID")
    }

    // Counts and publishes each rejection, so callers can return reject() directly as their false
    // result.
    private fun reject(): Boolean {
        rejected++
        publish()
        return false
    }

    private fun publish() = onSnapshot(snapshot())

    // pendingFileMessages counts every pending record that is not trust control, so
    // incoming-request replies and verified acks appear there as well as in their own counts.
    private fun snapshot() = DesktopBlePrivateFileSnapshot(
        trustedLinks = bindings.size,
        trustedPeerIds = bindings.values.mapTo(mutableSetOf()) { it.trusted.peerIdHex },
        pendingFileMessages = pending.values.count {
            it.purpose != DesktopBleDeliveryPurpose.TRUST_CONTROL
        },
        pendingIncomingRequestMessages = pendingIncomingRequestKinds.size,
        pendingVerifiedAckMessages = pendingVerifiedAckKeys.size,
        pendingTrustControlMessages = pending.values.count {
            it.purpose == DesktopBleDeliveryPurpose.TRUST_CONTROL
        },
        sentFileMessages = sentFiles,
        replayedFileMessages = replayedFiles,
        replayedTrustControlMessages = replayedTrustControls,
        receivedFileMessages = receivedFiles,
        deliveryAcksSent = acksSent,
        deliveryAcksReceived = acksReceived,
        rejectedPackets = rejected,
        receivedOffers = receivedOffers,
        receivedKeys = receivedKeys,
        receivedChunks = receivedChunks,
        receivedOtherFileMessages = receivedOtherFileMessages,
        applicationRejectedFileMessages = applicationRejectedFileMessages,
        pendingProtocolAssemblies = fragments.pendingCount(),
    )

    // Key shared by pending, accepted and the derived indexes, e.g. peer "0102030405060708" with
    // id bytes 0a to 11 gives "0102030405060708:0a0b0c0d0e0f1011".
    private fun key(peerIdHex: String, messageId: ByteArray) = "${peerIdHex.lowercase()}:${messageId.hex()}"

    // ACCEPTED_ID_TTL_MS is 24 hours, 86,400,000 ms; MIN_REPLAY_INTERVAL_MS is the only constant
    // visible outside the class.
    companion object {
        private const val MAX_ACCEPTED_IDS = 4096
        private const val ACCEPTED_ID_TTL_MS = 24L * 60 * 60 * 1000
        const val MIN_REPLAY_INTERVAL_MS = 10_000L
    }

    // Which incoming request a pending reply answers; retryPendingIncomingRequest picks ACCEPT or
    // WANT from afterKey.
    private enum class PendingIncomingRequestKind { ACCEPT, WANT }
}
