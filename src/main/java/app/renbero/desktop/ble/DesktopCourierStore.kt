/*
 * Keeps the courier bag as a list in memory mirrored to one sealed file. The file is read and
 * opened at construction, and every put or remove that changes the list rewrites the whole file
 * with a fresh nonce. Entries are unique per message id and destination id.
 */
@file:JvmName("DesktopCourierStoreKt")

package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.desktop.file.readSealedFile
import app.renbero.desktop.file.writeSealedFile
import java.nio.ByteBuffer
import java.nio.file.Path

/**
 * Each byte becomes two lowercase hex digits; -1 prints as "ff".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Durable courier bag: envelopes carried for other peers until their delivery ack arrives. The bag
 * is one ChaCha20-Poly1305 file under [root] whose key lives in the system secret store.
 */
class DesktopCourierStore(
    private val root: Path,
    secretStore: DesktopSecretStore,
) {
    /**
     * A 32-byte key under a fixed name, so every run reopens the same bag.
     */
    private val key = secretStore.loadOrCreate(KEY_NAME, 32)
    private val file get() = root.resolve(FILE_NAME)
    // A tampered or truncated bag fails construction instead of starting empty.
    private val entries: MutableList<DesktopCourierEntry> = readSealedFile(file, key, AAD)?.let(::decode) ?: mutableListOf()

    @Synchronized fun size(): Int = entries.size

    @Synchronized fun entries(): List<DesktopCourierEntry> = entries.toList()

    /** Returns false when an entry with the same message id and destination is already held. */
    @Synchronized fun put(entry: DesktopCourierEntry): Boolean {
        // A duplicate leaves both the list and the file untouched.
        if (entries.any { it.same(entry.messageId, entry.destinationId) }) return false
        entries += entry
        persist()
        return true
    }

    @Synchronized fun remove(messageId: ByteArray, destinationId: ByteArray): Boolean {
        if (!entries.removeAll { it.same(messageId, destinationId) }) return false
        persist()
        return true
    }

    private fun DesktopCourierEntry.same(messageId: ByteArray, destinationId: ByteArray) =
        this.messageId.contentEquals(messageId) && this.destinationId.contentEquals(destinationId)

    // Layout per entry: message id (8), destination (8), created at (8), packet length (4), packet.
    private fun persist() {
        // Example: packets of 100 and 50 bytes need 128 + 78 = 206 bytes.
        val clear = ByteBuffer.allocate(entries.sumOf { 28 + it.rawPacket.size })
        entries.forEach {
            clear.put(it.messageId).put(it.destinationId).putLong(it.createdAtMs).putInt(it.rawPacket.size).put(it.rawPacket)
        }
        // writeSealedFile wipes the clear buffer once it is sealed.
        writeSealedFile(file, key, AAD, clear.array())
    }

    private fun decode(clear: ByteArray): MutableList<DesktopCourierEntry> {
        val input = ByteBuffer.wrap(clear)
        val result = mutableListOf<DesktopCourierEntry>()
        while (input.hasRemaining()) {
            val messageId = ByteArray(8).also(input::get)
            val destination = ByteArray(8).also(input::get)
            val createdAt = input.long
            // The stored length sizes the next packet; a length past the end of the data makes the
            // read throw, so a short bag fails to load.
            result += DesktopCourierEntry(messageId, destination, createdAt, ByteArray(input.int).also(input::get))
        }
        return result
    }

    companion object {
        private const val KEY_NAME = "courier-bag-v1"
        private const val FILE_NAME = "courier-bag.cfc"
        private val AAD = "ChatOffline courier bag v1".encodeToByteArray()

        fun default(): DesktopCourierStore {
            // The bag sits under courier-v1 beside the default vault directory, with the secret
            // store chosen for the running OS.
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopCourierStore(applicationRoot.resolve("courier-v1"), DesktopSecretStores.forCurrentOs(applicationRoot))
        }
    }
}
