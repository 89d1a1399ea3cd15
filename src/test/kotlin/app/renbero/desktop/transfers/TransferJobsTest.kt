/*
 * Drives file transfers between two LAN runtimes paired by pairOnLoopback. The first test sends a
 * multi-chunk offer that the receiver pauses from its own progress callback, then resumes and
 * exports for comparison. The second test sends a chat attachment through attachSelectedFileResult
 * while the transport settings change, then checks a quota-limited preparer and a blocked peer.
 * Each wait goes through await on a node's latest snapshot. Every runtime goes into nodes, so
 * closeRuntimes shuts all of them after each test.
 */
package app.renbero.desktop.transfers

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import app.renbero.desktop.DesktopSettings
import app.renbero.desktop.attachSelectedFileResult
import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBlePrivateFileSnapshot
import app.renbero.desktop.chat.DesktopChatAttachmentOutcome
import app.renbero.desktop.chat.DesktopChatAttachmentTransport
import app.renbero.desktop.chat.DesktopRecipientAttachmentResult
import app.renbero.desktop.exportReceivedFile
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferDirection
import app.renbero.desktop.file.DesktopTransferManifestStore
import app.renbero.desktop.file.key
import app.renbero.desktop.lan.DesktopAttachmentTrustState
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.LanTestNode
import app.renbero.desktop.lan.await
import app.renbero.desktop.lan.pairOnLoopback
import app.renbero.desktop.media.DesktopEphemeralVoiceStore
import app.renbero.desktop.offerToPeerJob
import java.io.File
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * Two LAN runtimes on 127.0.0.1 with their own vaults, paired by SAS; keys come from the real Secret
 * Service, so this runs inside a D-Bus session with an unlocked keyring.
 */
class TransferJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Filled by pairOnLoopback; it lets closeRuntimes close every runtime even when a test fails
     * midway.
     */
    private val nodes = mutableListOf<LanTestNode>()

    @AfterTest
    fun closeRuntimes() = nodes.forEach { it.runtime.close() }

    /**
     * The content comes from Random(size), so a given size always gives the same bytes; they are
     * returned for the final comparison.
     */
    private fun source(name: String, size: Int): Pair<File, ByteArray> {
        val content = Random(size).nextBytes(size)
        return dir.resolve(name).toFile().apply { writeBytes(content) } to content
    }

    @Test
    fun `a LAN offer of several chunks pauses after the first, resumes and arrives whole`() = runBlocking {
        val (alice, bob) = pairOnLoopback(dir, nodes)
        // 5 full chunks plus 123 bytes make six chunks, the 1 to 6 checked at 245.
        val (file, content) = source("report.bin", 5 * DesktopFilePreparer.CHUNK_BYTES + 123)
        val prepared = alice.files.prepare(file)
        val fileIdHex = prepared.fileId.key()
        // Bob pauses from inside the report of his first stored chunk, before the next one is asked for.
        bob.onSnapshot = { snapshot ->
            snapshot.lastProgress?.takeIf { it.incoming && it.storedChunks == 1 }?.let {
                // The callback clears itself first, so the pause is issued only once and the
                // resume is not undone by later reports.
                bob.onSnapshot = {}
                assertTrue(bob.runtime.pauseIncoming(it.fileIdHex))
            }
        }

        offerToPeerJob(AtomicReference(alice.runtime), bob.peerId, prepared)
        await("the offer at bob") { bob.latest.incoming.any { it.fileIdHex == fileIdHex } }
        // Nothing is transferred until bob accepts the offer.
        assertTrue(bob.runtime.accept(fileIdHex))
        await("the pause") { bob.latest.incoming.singleOrNull()?.paused == true }
        // The pause gives any chunk already under way time to land, so 245 proves the transfer
        // really stopped at one chunk.
        Thread.sleep(500)
        val paused = bob.latest.incoming.single()
        assertEquals(1 to 6, paused.storedChunks to paused.chunkCount)

        assertTrue(bob.runtime.resumeIncoming(fileIdHex))
        // Both sides must finish: bob verifies the whole file, and alice receives the
        // acknowledgement.
        await("the verified file at bob") { bob.latest.completedIncoming == 1 }
        await("the ack at alice") { alice.latest.completedOutgoing == 1 }
        // The received entry in bob's vault carries the same fileId that alice prepared.
        val received = bob.files.restorePrepared().single { it.fileId == prepared.fileId }
        assertEquals(DesktopTransferDirection.INCOMING, received.direction)
        val target = dir.resolve("received.bin").toFile()
        // Writes bob's stored copy out as a plain file, so it can be compared byte for byte with
        // the source.
        assertTrue(exportReceivedFile(bob.files, received, target))
        assertContentEquals(content, target.readBytes())
    }

    @Test
    fun `chat attachments go by the allowed transport, and a blocked peer or an oversized file is refused`() {
        val (alice, bob) = pairOnLoopback(dir, nodes)
        val runtime = AtomicReference<DesktopLanRuntime?>(alice.runtime)
        // The settings are Compose state, so each change below is seen by the next attach call.
        val settings = mutableStateOf(DesktopSettings(localWifi = true, bleCourierFiles = true))
        // Bob is listed as a trusted BLE peer, so BLE is eligible once local Wi-Fi is off.
        val bleSnapshot = mutableStateOf(DesktopBleFileCoordinatorSnapshot(DesktopBlePrivateFileSnapshot(trustedPeerIds = setOf(bob.peerId))))
        val statuses = mutableStateMapOf<String, String>()
        // Only the file and the preparer vary between calls; the other arguments stay fixed for
        // alice sending to bob.
        fun attach(file: File, files: DesktopFilePreparer = alice.files) = attachSelectedFileResult(
            false, DesktopEphemeralVoiceStore(dir.resolve("voice")), file, runtime, files, bob.peerId,
            true, settings, bleSnapshot, AtomicReference<DesktopBleFileCoordinator?>(null), statuses, file.name,
        )
        val (small, _) = source("note.txt", 3000)

        // LAN first while it is allowed and authenticated; the offer reaches bob.
        val lan = assertIs<DesktopRecipientAttachmentResult.Ready>(attach(small))
        assertEquals(DesktopChatAttachmentOutcome.SENT_LAN to listOf(DesktopChatAttachmentTransport.LAN), lan.dispatch.outcome to lan.dispatch.attempted)
        assertEquals(bob.peerId, lan.prepared.boundPeerIdHex)
        await("the chat offer at bob") { bob.latest.incoming.any { it.displayName == "note.txt" } }
        // Pins the last status text stored under bob's peer id, which reports the encryption step
        // at 100 %.
        await("the last progress text") { statuses[bob.peerId] == "Подготовка note.txt: шифрование 100 %" }

        // Local Wi-Fi off: BLE is tried (no coordinator, so refused) and the file waits for the peer.
        settings.value = DesktopSettings(localWifi = false, bleCourierFiles = true)
        val ble = assertIs<DesktopRecipientAttachmentResult.Ready>(attach(small))
        // With no BLE coordinator, the BLE attempt cannot send, so the outcome is WAITING.
        assertEquals(DesktopChatAttachmentOutcome.WAITING to listOf(DesktopChatAttachmentTransport.BLE), ble.dispatch.outcome to ble.dispatch.attempted)
        // Nothing allowed: no transport is tried at all.
        settings.value = DesktopSettings(localWifi = false, bleCourierFiles = false)
        val none = assertIs<DesktopRecipientAttachmentResult.Ready>(attach(small))
        assertEquals(emptyList<DesktopChatAttachmentTransport>(), none.dispatch.attempted)

        // A file over the vault's room fails in preparation and leaves no chunk behind.
        settings.value = DesktopSettings()
        // A quota of two chunks cannot hold the four-chunk file from 290.
        val quota = 2L * DesktopFilePreparer.CHUNK_BYTES
        val tiny = dir.resolve("tiny").let { DesktopFilePreparer(DesktopFileVault(it, quota), DesktopTransferManifestStore(it, alice.secrets)) }
        val (large, _) = source("large.bin", 4 * DesktopFilePreparer.CHUNK_BYTES)
        assertIs<DesktopRecipientAttachmentResult.Failed>(attach(large, tiny))
        // After the failure the free space is back to the full quota and nothing can be restored,
        // so no chunk or manifest is left.
        assertEquals(quota to emptyList(), tiny.availableBytes() to tiny.restorePrepared())

        // A blocked peer is refused before anything is prepared.
        assertTrue(alice.runtime.setBlocked(bob.peerId, true))
        // The result is compared by equality, so it must be Rejected with exactly BLOCKED.
        assertEquals(DesktopRecipientAttachmentResult.Rejected(DesktopAttachmentTrustState.BLOCKED), attach(small))
    }
}
