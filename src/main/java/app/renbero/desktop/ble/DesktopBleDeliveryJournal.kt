/*
 * Keeps PENDING and ACCEPTED delivery records in an in-memory map, loaded once from the sealed
 * file at construction and rewritten whole on every change. put and remove change the map first
 * and then call persist. If the write fails, they restore the earlier entry, so the map only keeps
 * changes that reached the file. All public methods are synchronized on the instance. decode reads
 * back exactly the layout that persist writes.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.desktop.file.readSealedFile
import app.renbero.desktop.file.writeSealedFile
import java.nio.ByteBuffer
import java.nio.file.Path

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Durable BLE delivery journal: PENDING records keep sealed packets for replay until the peer acks
 * them, ACCEPTED records remember delivered message ids. One ChaCha20-Poly1305 file under [root].
 */
class DesktopBleDeliveryJournal(
    private val root: Path,
    secretStore: DesktopSecretStore,
) {
    private val key = secretStore.loadOrCreate(KEY_NAME, 32)
    private val file get() = root.resolve(FILE_NAME)
    // Records are keyed by storageKey; a tampered journal fails construction.
    private val records = LinkedHashMap<String, DesktopBleDeliveryRecord>().apply {
        // A null result leaves the map empty; an unknown kind or purpose code, or truncated data,
        // makes decode throw.
        readSealedFile(file, key, AAD)?.let(::decode)?.forEach { put(it.storageKey, it) }
    }

    /**
     * Filtering keeps the map's insertion order and hands out deepCopy results rather than the
     * stored records.
     */
    @Synchronized
    fun snapshot(kind: DesktopBleDeliveryKind): List<DesktopBleDeliveryRecord> =
        records.values.filter { it.kind == kind }.map { it.deepCopy() }

    /** False when the journal could not be written; memory then stays as it was. */
    @Synchronized
    fun put(record: DesktopBleDeliveryRecord): Boolean {
        // The new entry goes in before persist so that it is part of the written file. previous
        // lets a failed write put back the old record, or drop the new key if there was none.
        val previous = records.put(record.storageKey, record.deepCopy())
        if (persist()) return true
        if (previous == null) records.remove(record.storageKey) else records[record.storageKey] = previous
        return false
    }

    @Synchronized
    fun remove(kind: DesktopBleDeliveryKind, peerId: ByteArray, messageId: ByteArray): Boolean {
        val storageKey = "${kind.code}:${peerId.hex()}:${messageId.hex()}"
        // A key that is not present counts as success and writes nothing.
        val previous = records.remove(storageKey) ?: return true
        if (persist()) return true
        records[storageKey] = previous
        return false
    }

    // Layout per record: kind, purpose, peer id (8), message id (8), created at (8), packet count,
    // then each packet as a 2-byte length and its bytes.
    private fun persist(): Boolean = runCatching {
        // Each record has 27 fixed bytes: 1 + 1 + 8 + 8 + 8 + 1. A record with packets of 100 and
        // 50 bytes takes 27 + 102 + 52 = 181 bytes.
        val clear = ByteBuffer.allocate(records.values.sumOf { 27 + it.packets.sumOf { packet -> 2 + packet.size } })
        records.values.forEach { record ->
            clear.put(record.kind.code.toByte()).put(record.purpose.code.toByte()).put(record.peerId).put(record.messageId)
                .putLong(record.createdAtMs).put(record.packets.size.toByte())
            record.packets.forEach { clear.putShort(it.size.toShort()).put(it) }
        }
        // Any exception from encoding or writing becomes a false result through runCatching.
        writeSealedFile(file, key, AAD, clear.array())
    }.isSuccess

    private fun decode(clear: ByteArray): List<DesktopBleDeliveryRecord> {
        val input = ByteBuffer.wrap(clear)
        val result = mutableListOf<DesktopBleDeliveryRecord>()
        while (input.hasRemaining()) {
            val kind = input.get().toInt().let { code -> DesktopBleDeliveryKind.entries.first { it.code == code } }
            val purpose = input.get().toInt().let { code -> DesktopBleDeliveryPurpose.entries.first { it.code == code } }
            val peerId = ByteArray(8).also(input::get)
            val messageId = ByteArray(8).also(input::get)
            val createdAt = input.long
            // The count and lengths are masked so they read back unsigned, which allows up to 255
            // packets of up to 65535 bytes each.
            val packets = List(input.get().toInt() and 0xFF) { ByteArray(input.short.toInt() and 0xFFFF).also(input::get) }
            result += DesktopBleDeliveryRecord(kind, peerId, messageId, createdAt, packets, purpose)
        }
        return result
    }

    companion object {
        private const val KEY_NAME = "ble-delivery-journal-v1"
        private const val FILE_NAME = "ble-delivery-journal.cfj"
        private val AAD = "ChatOffline BLE delivery journal v1".encodeToByteArray()

        /**
         * The journal directory and the secret store both sit under the parent of the default
         * vault root.
         */
        fun default(): DesktopBleDeliveryJournal {
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent
            return DesktopBleDeliveryJournal(applicationRoot.resolve("ble-delivery-v1"), DesktopSecretStores.forCurrentOs(applicationRoot))
        }
    }
}
