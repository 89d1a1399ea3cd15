/*
 * Drives two file-transfer sessions against each other in memory, and every protocol message
 * passes through FileProtocolCodec encode and decode as it would on a transport. The sender
 * prepares a file into its own vault and offers it. The pump loop then alternately delivers one
 * queued message to each side until both queues drain, and it can drop messages that match a
 * predicate. The receiver persists its incoming state to disk, so it can be rebuilt from the state
 * store and the vault's manifests and asked to retry what is missing. A second test checks that
 * the vault's byte quota holds, is freed by deletion, and is recounted on reopen.
 */
package app.renbero.desktop.file

import app.renbero.shared.file.FileChunk
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileTransferMessage
import app.renbero.shared.media.MediaAttachmentDescriptor
import app.renbero.shared.media.MediaKind
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopFileTransferSessionTest {
    @TempDir
    lateinit var dir: Path

    private val senderId = ByteArray(8) { 1 }
    private val receiverId = ByteArray(8) { 2 }
    /**
     * Each call with the same name returns the same bytes, so a store reopened later in the test
     * derives the same key and can read what an earlier instance wrote.
     */
    private val secrets = object : DesktopSecretStore {
        override fun loadOrCreate(name: String, size: Int) = ByteArray(size) { name.length.toByte() }
    }

    /** Messages travel encoded, as the LAN and BLE transports carry them. */
    private val toReceiver = ArrayDeque<ByteArray>()
    private val toSender = ArrayDeque<ByteArray>()
    private val completed = mutableListOf<Pair<String, Boolean>>()

    /**
     * Signing is a plain SHA-256 digest and verifyRemote recomputes it, so both sessions accept
     * each other's signatures without any key material.
     */
    private fun sign(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Vault quota is 1 shl 20 bytes, 1 MiB, far above the 20 000-byte test file.
     */
    private fun preparer(root: Path) =
        DesktopFilePreparer(DesktopFileVault(root, 1L shl 20), DesktopTransferManifestStore(root, secrets))

    /**
     * send always reports success and appends the encoded bytes to out. onCompleted records each
     * completion as (file key, incoming), so the test can check that both sides finished.
     */
    private fun session(local: ByteArray, remote: ByteArray, files: DesktopFilePreparer, out: ArrayDeque<ByteArray>, persistence: DesktopFileTransferPersistence) =
        DesktopFileTransferSession(
            local, remote,
            sign = ::sign,
            verifyRemote = { data, signature -> sign(data).contentEquals(signature) },
            files = files,
            send = { message -> out.addLast(FileProtocolCodec.encode(message)); true },
            persistence = persistence,
            onCompleted = { id, incoming -> completed += id to incoming },
        )

    /**
     * Each round moves at most one message to the receiver and one to the sender. A message for
     * which drop returns true is decoded but never delivered. The loop ends once neither session
     * has queued a reply.
     */
    private fun pump(sender: DesktopFileTransferSession, receiver: DesktopFileTransferSession, drop: (FileTransferMessage) -> Boolean = { false }) {
        while (toReceiver.isNotEmpty() || toSender.isNotEmpty()) {
            // The !! on decode makes any message the codec cannot round-trip fail the test right
            // here.
            toReceiver.removeFirstOrNull()?.let { FileProtocolCodec.decode(it)!! }?.takeUnless(drop)?.let { receiver.receive(it) }
            toSender.removeFirstOrNull()?.let { sender.receive(FileProtocolCodec.decode(it)!!) }
        }
    }

    @Test
    fun `whole transfer survives a lost chunk and a receiver restart`() {
        // 20 000 bytes from a fixed seed; the next assertion pins the preparer's chunking of that
        // size at three chunks.
        val source = dir.resolve("voice.wav").toFile().apply { writeBytes(Random(7).nextBytes(20_000)) }
        val senderFiles = preparer(dir.resolve("a"))
        val prepared = senderFiles.prepare(source)
        assertEquals(3, prepared.chunkCount)
        val media = MediaAttachmentDescriptor(prepared.fileId, MediaKind.AUDIO, "audio/wav")
        val sender = session(senderId, receiverId, senderFiles, toReceiver, VolatileDesktopFileTransferPersistence)
        val receiverHex = receiverId.hex()
        val senderHex = senderId.hex()
        var receiverFiles = preparer(dir.resolve("b"))
        // Only the receiver persists, into the encrypted state store under the sender's hex id.
        // The sender's session state is volatile and lives only in memory.
        var receiver = session(receiverId, senderId, receiverFiles, toSender,
            DesktopFileTransferStateStore(dir.resolve("state"), secrets).persistenceFor(senderHex))

        // The first pump delivers the offer, so the receiver knows the file before accept is
        // called on it.
        val offer = sender.offer(prepared, "audio/wav", media)
        pump(sender, receiver)
        assertTrue(receiver.accept(offer.fileId))
        // Chunk 1 is lost on the way; the receiver waits for it and then restarts.
        var dropped = false
        // dropped is read before also sets it, so only the first chunk with index 1 is dropped and
        // a resend of it would pass. The assertions below show the file unverified and only chunk
        // 0 stored.
        pump(sender, receiver) { it is FileChunk && it.chunkIndex == 1 && !dropped.also { dropped = true } }
        assertTrue(dropped)
        assertFalse(receiver.isIncomingVerified(offer.fileId))
        assertEquals(listOf(0), receiverFiles.presentIndices(receiver.incomingPrepared(offer.fileId)!!))

        // A new preparer, state store and session over the same directories act as a restart;
        // nothing in memory carries over.
        receiverFiles = preparer(dir.resolve("b"))
        val states = DesktopFileTransferStateStore(dir.resolve("state"), secrets)
        receiver = session(receiverId, senderId, receiverFiles, toSender, states.persistenceFor(senderHex))
        val stored = states.snapshot(senderHex).single()
        assertEquals(DesktopFileTransferStateDirection.INCOMING, stored.direction)
        assertEquals(offer, stored.offer)
        assertEquals(media, stored.media)
        // The vault's manifest restores the prepared file together with the peer it is bound to,
        // which must equal the state store's peer key.
        val restored = receiverFiles.restorePrepared().single { it.fileId == offer.fileId }
        assertEquals(senderHex, restored.boundPeerIdHex)
        assertTrue(receiver.restoreIncoming(stored.offer, restored, stored.media))
        // retryIncoming asks the sender again for what is missing; this final pump must carry the
        // lost chunk for the file to verify.
        assertTrue(receiver.retryIncoming(offer.fileId))
        pump(sender, receiver)

        assertTrue(receiver.isIncomingVerified(offer.fileId))
        // Each side reports completion exactly once: the receiver with incoming true, then the
        // sender with false.
        assertEquals(listOf(offer.fileId.key() to true, offer.fileId.key() to false), completed)
        // Stored chunks are still sealed. Opening one needs the content key, file id, index and
        // content hash, and the concatenated plaintexts must equal the source bytes.
        val clear = (0 until restored.chunkCount).map { index ->
            val sealed = assertNotNull(receiverFiles.readSealed(restored, index))
            DesktopFileCrypto.open(restored.contentKey, restored.fileId, index, restored.contentSha256, sealed)
        }.reduce(ByteArray::plus)
        assertContentEquals(source.readBytes(), clear)
        // The sender's outgoing manifest is marked completed and is no longer offered after restart.
        assertTrue(senderFiles.restoreOutgoingPrepared().isEmpty())
        assertTrue(Files.exists(dir.resolve("state")))
    }

    @Test
    fun `the vault refuses chunks past its quota and takes them again once a file is deleted`() {
        val key = ByteArray(32) { 3 }
        val sha = ByteArray(32) { 4 }
        val (first, second) = FileId(ByteArray(16) { 1 }) to FileId(ByteArray(16) { 2 })
        // Quota of two sealed chunks: each 100-byte plaintext seals to 116 bytes, so 232 bytes
        // hold exactly two.
        val vault = DesktopFileVault(dir.resolve("v"), 2 * 116L)
        // Every chunk claims a chunk count of 2 and the same key and hash; only the file id and
        // index vary.
        fun put(id: FileId, index: Int) = vault.putVerified(key, id, index, 2, sha, DesktopFileCrypto.seal(key, id, index, sha, ByteArray(100)))
        assertIs<DesktopVaultPutResult.Stored>(put(first, 0))
        assertIs<DesktopVaultPutResult.Stored>(put(first, 1))
        // A third chunk would bring the vault to 3 × 116 = 348 bytes, past 232, so it is refused.
        assertEquals(DesktopVaultPutResult.QuotaExceeded, put(second, 0))
        // Deleting first frees both of its chunks, 232 bytes, so the chunk of second now fits.
        assertTrue(vault.delete(first))
        assertIs<DesktopVaultPutResult.Stored>(put(second, 0))
        // A vault opened again counts the chunks it already holds.
        assertEquals(116L, DesktopFileVault(dir.resolve("v"), 2 * 116L).availableBytes())
    }
}
