package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Encrypted Desktop journal of [DesktopPersonMetadata] by peer id, in its own sealed file that
 * fails closed on any tampering. A person back at the defaults is not stored.
 */
class DesktopPeopleStore(
    private val root: Path,
    secrets: DesktopSecretStore,
) {
    private val file = DesktopLanSealedFile(root.resolve(FILE_NAME), secrets, KEY_NAME)
    private val people = LinkedHashMap<String, DesktopPersonMetadata>()

    init {
        Files.createDirectories(root)
        // A corrupt, truncated or tampered journal makes construction throw.
        file.read()?.let { clear -> try { people += decode(clear) } finally { clear.fill(0) } }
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
        if (people.isEmpty()) { Files.deleteIfExists(root.resolve(FILE_NAME)); return }
        file.write(encode(people.toSortedMap()))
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
        const val KEY_NAME = "people-v1"
        const val PEER_ID_BYTES = 8; const val MAX_PEOPLE = 4096; const val MAX_ALIAS_BYTES = 256; const val FILE_NAME = "people.cope"
    }
}
