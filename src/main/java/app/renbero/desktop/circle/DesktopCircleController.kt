/*
 * Keeps circle manifests, their messages and a per-peer outbox in memory, all guarded by the
 * controller's own monitor. Public changes go through change or accept, which mutate state under
 * the lock, rewrite the whole state file, publish a snapshot and then call dispatch once the lock
 * is released. Manifests and messages share one wire shape: a type byte, length-prefixed fields,
 * and a trailing length-prefixed 64-byte signature over a domain string plus the unsigned bytes.
 * Outbox entries are keyed by lowercase peer id and a SHA-256 prefix of the object, so an
 * acknowledgement clears an entry without decoding anything. After close, change, accept,
 * sessionChanged and dispatch return early.
 */
package app.renbero.desktop.circle

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.lan.DesktopLanCirclePeer
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.shared.circle.CircleRole
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.path.createDirectories
/**
 * Writes a 4-byte big-endian length and then the bytes. An empty array is allowed, which is how a
 * pending manifest records that it has no message id. An oversized array throws
 * IllegalArgumentException, which change turns into a failure status.
 */
private fun DataOutputStream.writeBounded(bytes:ByteArray,maximum:Int){require(bytes.size in 0..maximum);writeInt(bytes.size);write(bytes)}
/**
 * The length is checked before anything is read, so a negative or huge prefix is refused.
 * readNBytes returns fewer bytes at end of stream, and the size check turns that truncation into
 * an exception.
 */
private fun DataInputStream.readBounded(maximum:Int):ByteArray{val size=readInt();require(size in 0..maximum);return readNBytes(size).also{require(it.size==size)}}
/**
 * Writes two lowercase hex digits per byte, with Byte formatted unsigned (-1 becomes "ff"). Every
 * map key here is lowercase hex, which is why the public methods lowercase their inputs.
 */
private fun ByteArray.toHex():String=joinToString(""){"%02x".format(it)}
/**
 * Only lowercase hex of exactly twice the byte count is accepted. For example, an 8-byte peer id
 * must be 16 characters, and an uppercase id throws instead of producing a wrong array.
 */
private fun String.hexBytesExact(bytes:Int):ByteArray{require(length==bytes*2&&all{it in "0123456789abcdef"});return chunked(2).map{it.toInt(16).toByte()}.toByteArray()}
/**
 * Writes to a hidden sibling named after the target, then moves it over the target, with a plain
 * replace where atomic moves are unsupported. finally removes the temporary file if the move did
 * not consume it.
 */
private fun atomicWrite(target:Path,bytes:ByteArray){target.parent.createDirectories();val temporary=target.resolveSibling(".${target.fileName}.tmp");Files.write(temporary,bytes);try{Files.move(temporary,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING)}catch(e:AtomicMoveNotSupportedException){Files.move(temporary,target,StandardCopyOption.REPLACE_EXISTING)}finally{Files.deleteIfExists(temporary)}}

/**
 * Circles of authenticated LAN peers. Each circle has a membership manifest signed by an owner,
 * and every change of members makes a new epoch. Manifests and messages go to the other members
 * through sender and stay pending until that member's session acknowledges them by the first 16
 * bytes of their SHA-256; an object the sender could not hand over is sent again on the next
 * change, when anything arrives, or when that member's LAN session authenticates or closes. The
 * whole state is rewritten into one file under root after each change, and every change is
 * published through onChange.
 */
class DesktopCircleController(
    private val root: Path,
    private val identity: DesktopLanIdentity,
    private val peerProvider: () -> List<DesktopLanCirclePeer>,
    private val sender: (String, ByteArray) -> Boolean,
    private val onChange: (DesktopCircleSnapshot) -> Unit,
) : Closeable {
    /**
     * Role is encoded as its ordinal byte, so reordering CircleRole changes the meaning of
     * manifests already stored or sent.
     */
    private class Member(val signingKey: ByteArray, val noiseKey: ByteArray, val peerIdHex: String, val role: CircleRole)
    /**
     * encoded holds the exact signed bytes. These bytes are what is stored, compared to detect
     * duplicates, queued to peers and hashed for acknowledgements.
     */
    private class Manifest(
        val circleId: ByteArray,
        val name: String,
        val epoch: Long,
        val members: List<Member>,
        val signerKey: ByteArray,
        val encoded: ByteArray,
    )
    /**
     * Exists only while an incoming message is checked; what is kept is a DesktopCircleMessage.
     */
    private class Message(
        val circleId: ByteArray,
        val epoch: Long,
        val messageId: ByteArray,
        val senderKey: ByteArray,
        val timestampMs: Long,
        val text: String,
    )
    /**
     * Messages are keyed by lowercase id hex in arrival order. An accepted rotation replaces the
     * manifest as a whole.
     */
    private class Circle(var manifest: Manifest, val messages: LinkedHashMap<String, DesktopCircleMessage> = LinkedHashMap())
    /**
     * messageIdHex is null for a manifest. For a message it lets receiveAck raise that message's
     * delivered count.
     */
    private class Pending(val peerIdHex: String, val circleIdHex: String, val messageIdHex: String?, val encoded: ByteArray) {
        // Not stored: everything read from disk counts as not yet handed to the sender.
        var sent = false
    }

    private val random = SecureRandom()
    /**
     * Keyed by lowercase circle id hex; save writes circles in this insertion order.
     */
    private val circles = LinkedHashMap<String, Circle>()
    // Keyed by peer and acknowledgement id; insertion order is the order objects are sent in.
    private val pending = LinkedHashMap<String, Pending>()
    /**
     * Both signers call identity.sign. signManifest picks one by epoch, and the domain prefix
     * differs between them.
     */
    private val manifestSigner = ManifestSigner(identity)
    private val rotationSigner = MembershipRotationSigner(identity)
    private val localPeerIdHex = identity.peerId.toHex()
    /**
     * Starts as the snapshot's default text. Every change overwrites it, and snapshot reports only
     * the latest value.
     */
    private var status = DesktopCircleSnapshot().status
    private var closed = false

    /**
     * load runs before the first publish, so the initial snapshot already shows stored circles. A
     * malformed file makes load throw out of the constructor.
     */
    init {
        if (Files.exists(target())) load()
        publish()
    }

    @Synchronized
    fun snapshot(): DesktopCircleSnapshot {
        // If peerProvider throws, nobody is shown as connected. Ids are lowercased to match stored
        // member ids.
        val connected = runCatching { peerProvider() }.getOrDefault(emptyList()).map { it.peerIdHex.lowercase() }.toSet()
        return DesktopCircleSnapshot(circles.map { (idHex, circle) -> view(idHex, circle, connected) }, status)
    }

    /** Creates a circle with the local device as its only owner; returns its id, or null. */
    fun createCircle(name: String): String? = change("Круг не создан") {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "пустое название" }
        // 16 random bytes; nothing is queued afterwards because the only member is this device.
        val circleId = ByteArray(CIRCLE_ID_BYTES).also(random::nextBytes)
        // Epoch 1 selects the manifest domain and manifestSigner.
        val manifest = signManifest(circleId, trimmed, 1, listOf(localMember(CircleRole.OWNER)))
        circles[circleId.toHex()] = Circle(manifest)
        status = "Круг «$trimmed» создан"
        circleId.toHex()
    }

    /**
     * Adds an authenticated LAN peer with the given role. Only an owner may do this; the circle
     * moves to the next epoch and the new manifest goes to every other member.
     */
    fun addMember(circleIdHex: String, peerIdHex: String, role: CircleRole): Boolean = change("Участник не добавлен") {
        // Map keys are lowercase hex, so the given id is lowercased before lookup.
        val circle = requireNotNull(circles[circleIdHex.lowercase()]) { "круг не найден" }
        val current = circle.manifest
        // Ownership is matched by signing key, not by peer id.
        require(current.members.any { it.isLocal() && it.role == CircleRole.OWNER }) { "состав меняет только владелец" }
        val peer = requireNotNull(peerProvider().firstOrNull { it.peerIdHex.equals(peerIdHex, ignoreCase = true) }) {
            "устройство не подтверждено по LAN"
        }
        // Members are checked by signing key. decodeManifest would reject a duplicate key in any
        // case.
        require(current.members.none { it.signingKey.contentEquals(peer.signingPublicKey) }) { "уже в круге" }
        // The keys are copied so the manifest does not share arrays with the peer object. The peer
        // id is lowercased because signManifest encodes it with hexBytesExact.
        val member = Member(peer.signingPublicKey.copyOf(), peer.noisePublicKey.copyOf(), peer.peerIdHex.lowercase(), role)
        // Goes through signManifest, which refuses more than 64 members.
        val rotated = signManifest(current.circleId, current.name, current.epoch + 1, current.members + member)
        circle.manifest = rotated
        // Every member except this device is queued, including the new one, so the new member
        // learns the circle from this manifest. Entries for older manifests stay queued.
        queue(circleIdHex.lowercase(), rotated.members, null, rotated.encoded)
        status = "Участник добавлен, эпоха ${rotated.epoch}"
        true
    } ?: false

    /** Signs a text message with the local key and sends it to every other member. */
    fun sendMessage(circleIdHex: String, text: String): Boolean = change("Сообщение круга не отправлено") {
        val idHex = circleIdHex.lowercase()
        val circle = requireNotNull(circles[idHex]) { "круг не найден" }
        require(circle.manifest.members.any { it.isLocal() }) { "вы не участник круга" }
        require(text.isNotBlank()) { "пустое сообщение" }
        val messageId = ByteArray(MESSAGE_ID_BYTES).also(random::nextBytes)
        val timestampMs = System.currentTimeMillis()
        // Signed with the current epoch. A receiver whose manifest is at another epoch refuses the
        // message.
        val encoded = signedCircleMessage(identity, circle.manifest.circleId, circle.manifest.epoch, messageId, timestampMs, text)
        // targets counts members other than this device. With three members it is 2, stored as
        // targetDevices, and deliveredDevices starts at 0.
        val targets = queue(idHex, circle.manifest.members, messageId.toHex(), encoded)
        circle.messages[messageId.toHex()] = DesktopCircleMessage(messageId.toHex(), text, true, timestampMs, 0, targets)
        status = "Сообщение круга отправлено"
        true
    } ?: false

    /**
     * A circle object from an authenticated LAN session. It must be signed by a member of the
     * circle (an owner for a manifest) whose keys are those of the session. Returns false when it
     * is refused.
     */
    fun receive(peerIdHex: String, signingPublicKey: ByteArray, noisePublicKey: ByteArray, encoded: ByteArray): Boolean =
        accept(peerIdHex.lowercase(), signingPublicKey, noisePublicKey, encoded)

    /** An acknowledgement id from a peer's session; ids of other objects are ignored. */
    fun receiveAck(peerIdHex: String, ackIdHex: String) {
        synchronized(this) {
            // An unknown key, such as a repeated acknowledgement, returns without saving or
            // publishing.
            val done = pending.remove(pendingKey(peerIdHex.lowercase(), ackIdHex.lowercase())) ?: return
            val messages = circles[done.circleIdHex]?.messages
            val message = done.messageIdHex?.let { messages?.get(it) }
            if (messages != null && message != null) {
                // Only message entries raise a count; an acknowledged manifest just leaves the
                // queue.
                messages[message.idHex] = message.copy(deliveredDevices = message.deliveredDevices + 1)
                status = "Сообщение круга доставлено"
            }
            // Saving right away keeps an acknowledged object from being queued again after a
            // restart.
            save()
            publish()
        }
    }

    /** A member's LAN session authenticated or closed: publishes again and hands that member's pending objects over again. */
    fun sessionChanged(peerIdHex: String) {
        synchronized(this) {
            if (closed) return
            // Clearing sent makes the following dispatch hand these objects over again.
            pending.values.filter { it.peerIdHex == peerIdHex.lowercase() }.forEach { it.sent = false }
            publish()
        }
        dispatch()
    }

    @Synchronized
    override fun close() {
        // Only sets the flag; nothing else is released.
        closed = true
    }

    private fun accept(peerIdHex: String, signing: ByteArray?, noise: ByteArray?, encoded: ByteArray): Boolean {
        val refusal = synchronized(this) {
            if (closed) return false
            // Any exception thrown while decoding or verifying becomes the damaged-object refusal
            // instead of escaping.
            val refusal = runCatching {
                when (encoded.firstOrNull()) {
                    TYPE_MANIFEST -> acceptManifest(peerIdHex, signing, noise, encoded)
                    TYPE_MESSAGE -> acceptMessage(peerIdHex, signing, noise, encoded)
                    else -> "неизвестный тип объекта"
                }
            }.getOrElse { "объект повреждён" }
            // A refused object leaves the file as it was. An accepted object, including a repeat,
            // rewrites the file.
            if (refusal != null) status = "Объект круга отклонён: $refusal" else save()
            publish()
            refusal
        }
        // Any arrival, accepted or refused, also retries objects not yet handed over.
        dispatch()
        return refusal == null
    }

    private fun acceptManifest(peerIdHex: String, signing: ByteArray?, noise: ByteArray?, encoded: ByteArray): String? {
        val manifest = decodeManifest(encoded)
        val known = circles[manifest.circleId.toHex()]
        // An exact repeat counts as accepted, so the caller can acknowledge it again.
        if (known != null && known.manifest.encoded.contentEquals(encoded)) return null
        // A different manifest at the same or a lower epoch is refused. With epoch 3 known,
        // another epoch 3 is refused.
        if (known != null && manifest.epoch <= known.manifest.epoch) return "устаревшая эпоха ${manifest.epoch}"
        // The signature is checked against the signer key the manifest names, with the domain
        // chosen by the manifest's own epoch.
        if (!identity.verify(manifest.signerKey, signingInput(manifest.epoch, encoded), signature(encoded))) return "подпись не сходится"
        // A rotation must come from an owner of the epoch already known; a new circle from an owner it names.
        val signer = (known?.manifest ?: manifest).members.firstOrNull { it.signingKey.contentEquals(manifest.signerKey) }
        // For a newly added device, an epoch 2 manifest arrives with nothing known, so the signer
        // is looked up in that manifest itself.
        if (signer?.role != CircleRole.OWNER || !signer.sentFrom(peerIdHex, signing, noise)) return "подписант не владелец круга"
        if (known != null) known.manifest = manifest else circles[manifest.circleId.toHex()] = Circle(manifest)
        status = "Круг «${manifest.name}»: эпоха ${manifest.epoch}"
        return null
    }

    private fun acceptMessage(peerIdHex: String, signing: ByteArray?, noise: ByteArray?, encoded: ByteArray): String? {
        val message = decodeMessage(encoded)
        // The circle must be known first. A message that arrives before its manifest is refused
        // and not kept.
        val circle = circles[message.circleId.toHex()] ?: return "круг неизвестен"
        // The signature is verified before the duplicate check, so only a validly signed repeat is
        // answered with acceptance.
        if (!identity.verify(message.senderKey, MESSAGE_DOMAIN + unsigned(encoded), signature(encoded))) return "подпись не сходится"
        val idHex = message.messageId.toHex()
        if (idHex in circle.messages) return null
        // After a rotation, messages signed under the previous epoch are refused.
        if (message.epoch != circle.manifest.epoch) return "устаревшая эпоха ${message.epoch}"
        val member = circle.manifest.members.firstOrNull { it.signingKey.contentEquals(message.senderKey) }
        // Messages signed by this device's own key are refused even when they are echoed back.
        if (member == null || member.isLocal() || !member.sentFrom(peerIdHex, signing, noise)) return "отправитель не в круге"
        circle.messages[idHex] = DesktopCircleMessage(idHex, message.text, false, message.timestampMs)
        status = "Получено сообщение круга «${circle.manifest.name}»"
        return null
    }

    /**
     * Runs one local change under the lock, then stores, publishes and sends. A failed change
     * only sets the status and returns null.
     */
    private fun <T> change(failure: String, block: () -> T): T? {
        val result = synchronized(this) {
            // null here becomes false in the Boolean wrappers through their elvis operator.
            if (closed) return null
            // save runs inside runCatching, so a failed write also reports as a failed change.
            runCatching { block().also { save() } }.onFailure { status = "$failure: ${it.message}" }.getOrNull()
                .also { publish() }
        }
        dispatch()
        return result
    }

    /** Queues the object for every member but this device; returns how many there are. */
    private fun queue(circleIdHex: String, members: List<Member>, messageIdHex: String?, encoded: ByteArray): Int {
        val ackIdHex = ackId(encoded)
        val targets = members.filterNot { it.isLocal() }
        // An entry with the same peer and object replaces the earlier one.
        targets.forEach { pending[pendingKey(it.peerIdHex, ackIdHex)] = Pending(it.peerIdHex, circleIdHex, messageIdHex, encoded) }
        return targets.size
    }

    /** Hands every object not yet handed over to the sender, outside the lock, in queue order. */
    private fun dispatch() {
        val batch = synchronized(this) {
            if (closed) return
            // Entries are marked sent before the lock is released, so a concurrent dispatch does
            // not hand them over twice.
            pending.values.filterNot { it.sent }.onEach { it.sent = true }
        }
        batch.forEach { item ->
            if (!runCatching { sender(item.peerIdHex, item.encoded) }.getOrDefault(false)) synchronized(this) { item.sent = false }
        }
    }

    private fun view(idHex: String, circle: Circle, connected: Set<String>): DesktopCircleView {
        val manifest = circle.manifest
        val members = manifest.members.map {
            // This device always counts as connected.
            DesktopCircleMemberView(it.signingKey.toHex(), it.peerIdHex, it.role, it.isLocal(), it.isLocal() || it.peerIdHex in connected)
        }
        // Counts queued objects for this circle across all peers.
        val pendingObjects = pending.values.count { it.circleIdHex == idHex }
        val localRole = manifest.members.firstOrNull { it.isLocal() }?.role
        return DesktopCircleView(
            idHex, manifest.name, manifest.epoch, members.size, localRole != null && pendingObjects == 0,
            circle.messages.values.toList(), pendingObjects, localRole, members,
        )
    }

    /**
     * Callers hold the lock here, so onChange runs under it. snapshot can re-enter because the
     * monitor is reentrant.
     */
    private fun publish() = onChange(snapshot())

    private fun Member.isLocal() = signingKey.contentEquals(identity.signingPublicKey)

    /** A session must carry this member's keys; a relayed object only names its peer id. */
    private fun Member.sentFrom(peerIdHex: String, signing: ByteArray?, noise: ByteArray?) =
        this.peerIdHex == peerIdHex && (signing == null || signing.contentEquals(signingKey)) && (noise == null || noise.contentEquals(noiseKey))

    private fun localMember(role: CircleRole) = Member(identity.signingPublicKey, identity.noisePublicKey(), localPeerIdHex, role)

    private fun signManifest(circleId: ByteArray, name: String, epoch: Long, members: List<Member>): Manifest {
        val unsigned = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).run {
                writeByte(TYPE_MANIFEST.toInt())
                writeBounded(circleId, CIRCLE_ID_BYTES)
                writeBounded(name.encodeToByteArray(), MAX_NAME_BYTES)
                writeLong(epoch)
                // Checked before the count is written, so an oversized list never produces bytes.
                require(members.size <= MAX_MEMBERS) { "слишком много участников" }
                writeInt(members.size)
                members.forEach { member ->
                    writeBounded(member.signingKey, KEY_BYTES)
                    writeBounded(member.noiseKey, KEY_BYTES)
                    // The peer id must be lowercase hex of 16 characters.
                    writeBounded(member.peerIdHex.hexBytesExact(PEER_ID_BYTES), PEER_ID_BYTES)
                    writeByte(member.role.ordinal)
                }
                // The signer key is always this device's signing key.
                writeBounded(identity.signingPublicKey, KEY_BYTES)
            }
        }.toByteArray()
        // The first epoch is the circle's manifest; every later one is a membership rotation.
        val signer = if (epoch == 1L) manifestSigner else rotationSigner
        // Decoding the result applies the same checks as for received manifests, such as at least
        // one member and distinct keys, and yields the Manifest.
        return decodeManifest(withSignature(unsigned, signer(domain(epoch) + unsigned)))
    }

    private fun decodeManifest(encoded: ByteArray): Manifest = read(encoded) {
        require(readByte() == TYPE_MANIFEST)
        val circleId = readExact(CIRCLE_ID_BYTES)
        val name = readBounded(MAX_NAME_BYTES).decodeToString()
        // Epoch must be 1 or more; member count must be from 1 to 64.
        val epoch = readLong().also { require(it >= 1) }
        val count = readInt().also { require(it in 1..MAX_MEMBERS) }
        val members = List(count) {
            val signingKey = readExact(KEY_BYTES)
            val noiseKey = readExact(KEY_BYTES)
            val peerIdHex = readExact(PEER_ID_BYTES).toHex()
            // An unknown role byte throws.
            Member(signingKey, noiseKey, peerIdHex, requireNotNull(CircleRole.entries.getOrNull(readByte().toInt())))
        }
        require(members.distinctBy { it.signingKey.toHex() }.size == count)
        // The signature is read only to consume it, because read refuses trailing bytes.
        Manifest(circleId, name, epoch, members, readExact(KEY_BYTES), encoded).also { readExact(SIGNATURE_BYTES) }
    }

    /**
     * Epoch is not range-checked here; acceptMessage compares it with the circle's epoch.
     */
    private fun decodeMessage(encoded: ByteArray): Message = read(encoded) {
        require(readByte() == TYPE_MESSAGE)
        Message(
            circleId = readExact(CIRCLE_ID_BYTES),
            epoch = readLong(),
            messageId = readExact(MESSAGE_ID_BYTES),
            senderKey = readExact(KEY_BYTES),
            timestampMs = readLong(),
            text = readBounded(MAX_TEXT_BYTES).decodeToString(),
        ).also { readExact(SIGNATURE_BYTES) }
    }

    private fun target(): Path = root.resolve(FILE_NAME)

    /**
     * Layout: magic, then circles with their manifest bytes and messages, then the pending
     * entries. The sent flags are not written.
     */
    private fun save() {
        val bytes = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).run {
                writeInt(MAGIC)
                writeInt(circles.size)
                circles.values.forEach { circle ->
                    writeBounded(circle.manifest.encoded, MAX_OBJECT_BYTES)
                    writeInt(circle.messages.size)
                    circle.messages.values.forEach { message ->
                        writeBounded(message.idHex.hexBytesExact(MESSAGE_ID_BYTES), MESSAGE_ID_BYTES)
                        writeBounded(message.text.encodeToByteArray(), MAX_TEXT_BYTES)
                        writeBoolean(message.outgoing)
                        writeLong(message.timestampMs)
                        writeInt(message.deliveredDevices)
                        writeInt(message.targetDevices)
                    }
                }
                writeInt(pending.size)
                pending.values.forEach { item ->
                    writeBounded(item.peerIdHex.hexBytesExact(PEER_ID_BYTES), PEER_ID_BYTES)
                    writeBounded(item.circleIdHex.hexBytesExact(CIRCLE_ID_BYTES), CIRCLE_ID_BYTES)
                    // A manifest entry writes an empty id; load maps an empty id back to null.
                    writeBounded(item.messageIdHex?.hexBytesExact(MESSAGE_ID_BYTES) ?: ByteArray(0), MESSAGE_ID_BYTES)
                    writeBounded(item.encoded, MAX_OBJECT_BYTES)
                }
            }
        }.toByteArray()
        atomicWrite(target(), bytes)
    }

    private fun load() = read(Files.readAllBytes(target())) {
        require(readInt() == MAGIC) { "not a circle state file" }
        repeat(readInt()) {
            // Stored manifests are decoded and checked again, but their signatures are not
            // verified again.
            val circle = Circle(decodeManifest(readBounded(MAX_OBJECT_BYTES)))
            repeat(readInt()) {
                val idHex = readExact(MESSAGE_ID_BYTES).toHex()
                circle.messages[idHex] = DesktopCircleMessage(
                    idHex, readBounded(MAX_TEXT_BYTES).decodeToString(), readBoolean(), readLong(), readInt(), readInt(),
                )
            }
            circles[circle.manifest.circleId.toHex()] = circle
        }
        repeat(readInt()) {
            val peerIdHex = readExact(PEER_ID_BYTES).toHex()
            val circleIdHex = readExact(CIRCLE_ID_BYTES).toHex()
            val messageIdHex = readBounded(MESSAGE_ID_BYTES).takeIf { it.isNotEmpty() }?.toHex()
            val encoded = readBounded(MAX_OBJECT_BYTES)
            // The acknowledgement id is recomputed from the bytes instead of being stored. Each
            // new Pending starts unsent.
            pending[pendingKey(peerIdHex, ackId(encoded))] = Pending(peerIdHex, circleIdHex, messageIdHex, encoded)
        }
    }

    companion object {
        private const val TYPE_MANIFEST: Byte = 1
        private const val TYPE_MESSAGE: Byte = 2
        private const val MAGIC = 0x43524331 // "CRC1"
        private const val FILE_NAME = "circles.bin"
        private const val CIRCLE_ID_BYTES = 16
        private const val MESSAGE_ID_BYTES = 16
        private const val PEER_ID_BYTES = 8
        private const val KEY_BYTES = 32
        private const val SIGNATURE_BYTES = 64
        private const val MAX_MEMBERS = 64
        private const val MAX_NAME_BYTES = 256
        private const val MAX_TEXT_BYTES = 16 * 1024
        /**
         * 64 KiB caps any stored object, which leaves room for a message with 16 KiB of text.
         */
        private const val MAX_OBJECT_BYTES = 64 * 1024
        /**
         * A domain prefix comes before the bytes, so a signature made for one kind of object does
         * not verify as another kind.
         */
        private val MANIFEST_DOMAIN = "ChatOffline circle manifest v1".encodeToByteArray()
        private val ROTATION_DOMAIN = "ChatOffline circle membership rotation v1".encodeToByteArray()
        private val MESSAGE_DOMAIN = "ChatOffline circle message v1".encodeToByteArray()

        /**
         * Stores state in a circle-vault-v1 directory next to the default vault root.
         */
        fun default(
            identity: DesktopLanIdentity,
            peerProvider: () -> List<DesktopLanCirclePeer>,
            sender: (String, ByteArray) -> Boolean,
            onChange: (DesktopCircleSnapshot) -> Unit,
        ): DesktopCircleController = DesktopCircleController(
            DesktopFilePreparer.defaultVaultRoot().parent.resolve("circle-vault-v1"), identity, peerProvider, sender, onChange,
        )

        /** A circle message signed by identity, as sendMessage puts it on the wire. */
        internal fun signedCircleMessage(
            identity: DesktopLanIdentity,
            circleId: ByteArray,
            epoch: Long,
            messageId: ByteArray,
            timestampMs: Long,
            text: String,
        ): ByteArray {
            // Message layout: type, circle id, epoch, message id, sender key, timestamp, text.
            val unsigned = ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).run {
                    writeByte(TYPE_MESSAGE.toInt())
                    writeBounded(circleId, CIRCLE_ID_BYTES)
                    writeLong(epoch)
                    writeBounded(messageId, MESSAGE_ID_BYTES)
                    writeBounded(identity.signingPublicKey, KEY_BYTES)
                    writeLong(timestampMs)
                    writeBounded(text.encodeToByteArray(), MAX_TEXT_BYTES)
                }
            }.toByteArray()
            return withSignature(unsigned, identity.sign(MESSAGE_DOMAIN + unsigned))
        }

        private fun domain(epoch: Long) = if (epoch == 1L) MANIFEST_DOMAIN else ROTATION_DOMAIN
        private fun signingInput(epoch: Long, encoded: ByteArray) = domain(epoch) + unsigned(encoded)

        /** The signature is always the last field: its length and its 64 bytes. */
        private fun withSignature(unsigned: ByteArray, signature: ByteArray): ByteArray =
            ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).run { write(unsigned); writeBounded(signature, SIGNATURE_BYTES) }
            }.toByteArray()
        /**
         * Drops the last 68 bytes, the 4-byte length and the 64-byte signature. A 200-byte object
         * leaves 132 bytes.
         */
        private fun unsigned(encoded: ByteArray) = encoded.copyOf(encoded.size - 4 - SIGNATURE_BYTES)
        /**
         * Reads the last 68 bytes and requires their length prefix to be exactly 64.
         */
        private fun signature(encoded: ByteArray) = read(encoded.copyOfRange(encoded.size - 4 - SIGNATURE_BYTES, encoded.size)) {
            readExact(SIGNATURE_BYTES)
        }

        /** The same 16 bytes a LAN session acknowledges a circle object with. */
        private fun ackId(encoded: ByteArray) = MessageDigest.getInstance("SHA-256").digest(encoded).copyOf(16).toHex()
        private fun pendingKey(peerIdHex: String, ackIdHex: String) = "$peerIdHex/$ackIdHex"

        /** Reads the whole of bytes; trailing bytes are refused like a truncated stream. */
        private fun <T> read(bytes: ByteArray, block: DataInputStream.() -> T): T =
            DataInputStream(ByteArrayInputStream(bytes)).run { block().also { require(available() == 0) } }
        /**
         * readBounded with the exact size required, used for fixed-length fields.
         */
        private fun DataInputStream.readExact(size: Int) = readBounded(size).also { require(it.size == size) }
    }
}
