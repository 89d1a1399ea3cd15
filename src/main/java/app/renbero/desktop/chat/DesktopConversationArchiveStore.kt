/*
 * Holds the set of archived peers in memory and mirrors every change into one encrypted journal
 * file under root. Construction loads the key from the secret store and, when the file exists,
 * reads, authenticates and decodes the journal. setArchived changes the set and rewrites the whole
 * file through persist, encode, crypt and atomicWrite. snapshot, setArchived and clear are
 * synchronized on the instance, so the set and the file change under one lock, while close only
 * zeroes the key.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.SortedSet
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Bounded, authenticated Desktop archive journal: the set of archived peer ids, kept in a
 * separately keyed ChaCha20-Poly1305 file that fails closed on any tampering.
 */
class DesktopConversationArchiveStore internal constructor(
    private val root: Path,
    secretStore: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) : Closeable {
    private val key = secretStore.loadOrCreate(KeyName, KeyBytes)
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the journal is
     * read here before the init block runs. A damaged or foreign file makes construction throw.
     */
    private var peers: SortedSet<String> = if (Files.exists(target())) {
        readJournal()
    } else {
        sortedSetOf()
    }

    init {
        require(key.size == KeyBytes)
        Files.createDirectories(root)
    }

    @Synchronized
    fun snapshot(): Set<String> = peers.toSet()

    /**
     * Ids that are not 16 hex characters are rejected before the set is touched. An unchanged set
     * skips the write, and if persist throws, the earlier copy is restored so memory stays in step
     * with the file. Every path that returns gives true.
     */
    @Synchronized
    fun setArchived(peerIdHex: String, archived: Boolean): Boolean {
        val normalized = peerIdHex.normalizePeer()
        val previous = peers.toSortedSet()
        if (archived) peers.add(normalized) else peers.remove(normalized)
        if (previous == peers) return true
        try {
            persist()
        } catch (error: Exception) {
            peers = previous
            throw error
        }
        return true
    }

    /**
     * The in-memory set is emptied even when false is returned. False means the delete removed
     * nothing, yet the file still exists.
     */
    @Synchronized
    fun clear(): Boolean {
        peers.clear()
        if (!Files.deleteIfExists(target()) && Files.exists(target())) return false
        return true
    }

    override fun close() {
        key.fill(0)
    }

    private fun persist() {
        val clear = encode(peers)
        try {
            // A fresh random nonce is drawn for each write because the key never changes. The file
            // is laid out as 4 magic bytes, 1 version byte, the 12-byte nonce, then the ciphertext
            // with its 16-byte tag.
            val nonce = ByteArray(NonceBytes).also(random::nextBytes)
            atomicWrite(MAGIC + byteArrayOf(Version) + nonce + crypt(true, nonce, clear))
        } finally {
            clear.fill(0)
        }
    }

    private fun readJournal(): SortedSet<String> {
        require(Files.isRegularFile(target())) { "Desktop archive journal is not a regular file" }
        val raw = Files.readAllBytes(target())
        // The smallest accepted length is 4 + 1 + 12 + 16 = 33 bytes, which is the header plus the
        // tag. Anything shorter cannot even hold a tag.
        require(raw.size >= MAGIC.size + 1 + NonceBytes + TagBytes) {
            "truncated Desktop archive journal"
        }
        require(raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && raw[MAGIC.size] == Version) {
            "unsupported Desktop archive journal"
        }
        val nonceOffset = MAGIC.size + 1
        val clear = crypt(
            false,
            raw.copyOfRange(nonceOffset, nonceOffset + NonceBytes),
            raw.copyOfRange(nonceOffset + NonceBytes, raw.size),
        )
        return try {
            decode(clear)
        } finally {
            clear.fill(0)
        }
    }

    /**
     * The plaintext is a big-endian count followed by 8 raw bytes per peer in sorted order. For
     * example, two peers give 4 + 16 = 20 bytes, which makes a 53-byte file.
     */
    private fun encode(values: Set<String>): ByteArray {
        require(values.size <= MaxArchived)
        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES + values.size * PeerIdBytes)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(values.size)
        values.sorted().forEach { buffer.put(it.hexBytes()) }
        return buffer.array()
    }

    private fun decode(clear: ByteArray): SortedSet<String> {
        require(clear.size >= Int.SIZE_BYTES)
        val buffer = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN)
        val count = buffer.int
        // The remaining length must match the count exactly, so trailing or missing bytes are
        // rejected rather than ignored.
        require(count in 0..MaxArchived && buffer.remaining() == count * PeerIdBytes)
        return sortedSetOf<String>().also { result ->
            repeat(count) {
                result.add(ByteArray(PeerIdBytes).also(buffer::get).toHex()).also { added ->
                    require(added) { "duplicate archived Desktop peer" }
                }
            }
        }
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305().apply {
            // The tag is 128 bits. The fixed associated data is authenticated but not stored, so a
            // file sealed under different associated data fails to open.
            init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, Aad))
        }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return try {
            // When decrypting, a bad tag surfaces in doFinal and is rethrown as SecurityException.
            // The output is trimmed to the bytes actually produced.
            output.copyOf(written + cipher.doFinal(output, written))
        } catch (error: InvalidCipherTextException) {
            throw SecurityException("Desktop archive journal authentication failed", error)
        }
    }

    private fun atomicWrite(bytes: ByteArray) {
        // The temporary file sits in the same directory as the target. The fallback move is not
        // atomic, and the finally block removes the temporary only when it is still present after
        // a failed move.
        val temporary = root.resolve(".$FileName.tmp")
        Files.write(temporary, bytes)
        try {
            Files.move(
                temporary,
                target(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, target(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    private fun target(): Path = root.resolve(FileName)

    /**
     * Only exactly 16 hex characters are accepted after lowercasing. For example, "00AB…" and
     * "00ab…" become one entry.
     */
    private fun String.normalizePeer(): String =
        lowercase().also { value ->
            require(value.length == PeerIdBytes * 2 && value.all { it in "0123456789abcdef" })
        }

    /**
     * Each two-character pair becomes one byte, so "0a" gives 10.
     */
    private fun String.hexBytes(): ByteArray =
        normalizePeer().chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'A'.code.toByte(), 'R'.code.toByte())
        private val Aad = "ChatOffline encrypted Desktop conversation archive v1".encodeToByteArray()

        fun default(): DesktopConversationArchiveStore {
            // The journal lives in a directory named KeyName beside the vault root. The secret
            // store is opened on that shared parent directory.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopConversationArchiveStore(
                applicationRoot.resolve(KeyName),
                DesktopSecretStores.forCurrentOs(applicationRoot),
            )
        }

        private const val Version: Byte = 1
        private const val KeyName = "conversation-archive-v1"
        private const val KeyBytes = 32
        private const val NonceBytes = 12
        private const val TagBytes = 16
        private const val PeerIdBytes = 8
        private const val MaxArchived = 10_000
        private const val FileName = "archive.coar"
    }
}
