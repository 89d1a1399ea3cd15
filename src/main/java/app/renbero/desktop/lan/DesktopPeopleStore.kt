package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Encrypted Desktop journal of [DesktopPersonMetadata] by peer id, in its own ChaCha20-Poly1305
 * file that fails closed on any tampering. A person back at the defaults is not stored.
 */
class DesktopPeopleStore(
    private val root: Path,
    secrets: DesktopSecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    private val key = secrets.loadOrCreate(KEY_NAME, KEY_BYTES)
    private val people = LinkedHashMap<String, DesktopPersonMetadata>()

    init {
        require(key.size == KEY_BYTES)
        Files.createDirectories(root)
        // A corrupt, truncated or tampered journal makes construction throw.
        if (Files.exists(target())) people += readJournal()
    }

    @Synchronized fun snapshot(): Map<String, DesktopPersonMetadata> = people.toMap()

    @Synchronized fun update(peerIdHex: String, change: (DesktopPersonMetadata) -> DesktopPersonMetadata) {
        val peer = normalizePeer(peerIdHex)
        val previous = people[peer]
        val next = change(previous ?: DesktopPersonMetadata()).also { requireAlias(it.alias) }
        if (next == (previous ?: DesktopPersonMetadata())) return
        if (next == DesktopPersonMetadata()) people.remove(peer) else people[peer] = next
        // The previous entry is restored when the write fails, so memory keeps matching the file.
        try { persist() } catch (error: Exception) { if (previous == null) people.remove(peer) else people[peer] = previous; throw error }
    }

    private fun persist() {
        if (people.isEmpty()) { Files.deleteIfExists(target()); return }
        val clear = encode(people.toSortedMap())
        try {
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            // File layout is magic (4) + version (1) + fresh random nonce (12) + ciphertext with
            // its 16-byte tag.
            atomicWrite(MAGIC + byteArrayOf(VERSION) + nonce + crypt(true, nonce, clear))
        } finally { clear.fill(0) }
    }

    private fun readJournal(): Map<String, DesktopPersonMetadata> {
        require(Files.isRegularFile(target())) { "Desktop people journal is not a regular file" }
        val raw = Files.readAllBytes(target())
        require(raw.size >= MAGIC.size + 1 + NONCE_BYTES + TAG_BYTES) { "truncated Desktop people journal" }
        require(raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) && raw[MAGIC.size] == VERSION) { "unsupported Desktop people journal" }
        val nonceOffset = MAGIC.size + 1
        val clear = crypt(false, raw.copyOfRange(nonceOffset, nonceOffset + NONCE_BYTES), raw.copyOfRange(nonceOffset + NONCE_BYTES, raw.size))
        try { return decode(clear) } finally { clear.fill(0) }
    }

    // Count, then per person 8 peer bytes, a flag byte (1 muted, 2 blocked), a 16-bit alias length
    // and the alias.
    private fun encode(values: Map<String, DesktopPersonMetadata>): ByteArray {
        require(values.size <= MAX_PEOPLE)
        val aliases = values.values.map { requireAlias(it.alias).encodeToByteArray() }
        val out = ByteBuffer.allocate(4 + values.size * (PEER_ID_BYTES + 3) + aliases.sumOf(ByteArray::size))
            .order(ByteOrder.BIG_ENDIAN).putInt(values.size)
        values.entries.forEachIndexed { index, (peer, person) ->
            val flags = (if (person.muted) 1 else 0) or (if (person.blocked) 2 else 0)
            out.put(peer.hexBytes()).put(flags.toByte()).putShort(aliases[index].size.toShort()).put(aliases[index])
        }
        return out.array()
    }

    private fun decode(clear: ByteArray): Map<String, DesktopPersonMetadata> {
        require(clear.size >= 4)
        val input = ByteBuffer.wrap(clear).order(ByteOrder.BIG_ENDIAN)
        val count = input.int; require(count in 1..MAX_PEOPLE)
        val result = LinkedHashMap<String, DesktopPersonMetadata>()
        repeat(count) {
            require(input.remaining() >= PEER_ID_BYTES + 3)
            val peer = ByteArray(PEER_ID_BYTES).also(input::get).toHex()
            val flags = input.get().toInt(); require(flags in 0..3)
            val length = input.short.toInt() and 0xffff; require(length <= MAX_ALIAS_BYTES && input.remaining() >= length)
            val alias = requireAlias(ByteArray(length).also(input::get).decodeToString(throwOnInvalidSequence = true))
            val person = DesktopPersonMetadata(alias, muted = flags and 1 != 0, blocked = flags and 2 != 0)
            require(person != DesktopPersonMetadata() && result.put(peer, person) == null) { "invalid Desktop people entry" }
        }
        require(!input.hasRemaining()); return result
    }

    private fun crypt(encrypt: Boolean, nonce: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, AAD)) }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        return try { output.copyOf(written + cipher.doFinal(output, written)) }
        catch (e: InvalidCipherTextException) { throw SecurityException("Desktop people journal authentication failed", e) }
    }

    private fun atomicWrite(bytes: ByteArray) {
        val temporary = root.resolve(".$FILE_NAME.tmp")
        Files.write(temporary, bytes)
        try { Files.move(temporary, target(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
        catch (_: AtomicMoveNotSupportedException) { Files.move(temporary, target(), StandardCopyOption.REPLACE_EXISTING) }
        finally { Files.deleteIfExists(temporary) }
    }

    private fun target() = root.resolve(FILE_NAME)

    private fun requireAlias(value: String): String {
        val encoded = value.encodeToByteArray()
        require(encoded.size <= MAX_ALIAS_BYTES && encoded.decodeToString() == value && value.none { it.code < 0x20 }) { "invalid alias" }
        return value
    }

    private fun normalizePeer(value: String): String = value.lowercase().also {
        require(it.length == PEER_ID_BYTES * 2 && it.all { char -> char in "0123456789abcdef" })
    }

    private fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private companion object {
        const val VERSION: Byte = 1
        const val KEY_NAME = "people-v1"
        const val KEY_BYTES = 32; const val NONCE_BYTES = 12; const val TAG_BYTES = 16
        const val PEER_ID_BYTES = 8; const val MAX_PEOPLE = 4096; const val MAX_ALIAS_BYTES = 256; const val FILE_NAME = "people.cope"
        val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'P'.code.toByte(), 'E'.code.toByte())
        val AAD = "ChatOffline encrypted Desktop people v1".encodeToByteArray()
    }
}
