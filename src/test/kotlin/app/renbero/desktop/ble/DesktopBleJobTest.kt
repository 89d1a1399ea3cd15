/*
 * Incoming packets go from each transport into its router, which hands them to the courier bridge
 * or the file coordinator, and their replies leave through the same transport. The test offers a
 * 20 000-byte file from a to b, waits for both sides to count it, then decrypts b's stored chunks
 * and compares them with the source.
 */
package app.renbero.desktop.ble

import app.renbero.desktop.file.DesktopFileCrypto
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferStateStore
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferDirection
import app.renbero.desktop.file.DesktopTransferManifestStore
import app.renbero.desktop.file.hex
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.await
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Two desktops joined by the stand-in BLE helper (stubs/ble-helper), each wired as StartJob wires
 * it: native transport, packet router, courier bridge and file coordinator.
 */
class DesktopBleJobTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The lazy start lets the temp directory be injected first. Both desktops launch this one
     * script, and so use the one port it was given.
     */
    private val helper by lazy { standInBleHelper(dir) }

    private inner class Desktop(name: String) {
        val identity = DesktopLanIdentity.ephemeral()
        val hex = identity.peerId.hex()
        /**
         * The { trusted } lambdas read this on every call, so trust() after construction still
         * reaches the bridge and the coordinator.
         */
        var trusted = emptyList<DesktopLanTrustedIdentity>()
        /**
         * Each desktop keeps its vault, transfer state and courier bag under a subdirectory named
         * after it.
         */
        val files = dir.resolve(name).let { DesktopFilePreparer(DesktopFileVault(it.resolve("vault"), 1L shl 24), DesktopTransferManifestStore(it.resolve("vault"), bleTestSecrets)) }
        /**
         * The transport needs the router and bridge callbacks, so it is built last; this holder
         * lets the coordinator and bridge, built earlier, reach it when they send.
         */
        val transport = AtomicReference<DesktopBleNativeTransport>()
        val coordinator = DesktopBleFileCoordinator(
            identity, { trusted }, files, DesktopFileTransferStateStore(dir.resolve(name).resolve("state"), bleTestSecrets),
            sendPackets = { link, packets -> transport.get().sendPackets(link, packets) },
        )
        val bridge = DesktopCourierBridge(
            identity.peerId, { trusted }, DesktopCourierStore(dir.resolve(name).resolve("courier"), bleTestSecrets),
            nativeWriter = { link, packet -> transport.get().send(link, packet) },
            signedAnnouncement = { DesktopBleAnnounce.create(identity, "Стол $name", "ПК") },
            courierAnnouncement = { to, payload -> DesktopBleAnnounce.createCourier(identity, to, payload) },
            noisePrivateKeyProvider = identity::noisePrivateKey,
        )
        val router = DesktopBlePacketRouter(bridge::receive, coordinator::receive)

        init {
            // A dropped link is reported to both the bridge and the coordinator.
            transport.set(DesktopBleNativeTransport({ helper }, router::receive, bridge::connected, { link ->
                bridge.disconnected(link)
                coordinator.disconnected(link)
            }))
        }

        fun trust(other: Desktop) {
            trusted = listOf(DesktopLanTrustedIdentity(other.hex, other.identity.fingerprint, other.identity.signingPublicKey))
        }
    }

    @Test
    fun `a BLE file arrives whole`() {
        val a = Desktop("a")
        val b = Desktop("b")
        a.trust(b)
        b.trust(a)
        try {
            assertTrue(a.transport.get().start() && b.transport.get().start())
            // One trusted link on a means the two desktops have found and recognised each other.
            await("trusted link") { a.coordinator.currentSnapshot().transport.trustedLinks == 1 }

            val content = Random.nextBytes(20_000)
            val source = dir.resolve("отчёт.bin").also { Files.write(it, content) }.toFile()
            val offer = assertNotNull(a.coordinator.offer(b.hex, a.files.prepare(source)))
            // b accepts only after it lists the offer as incoming.
            await("offer") { b.coordinator.currentSnapshot().incoming.any { it.fileIdHex == offer.fileId.copyBytes().hex() } }
            assertTrue(b.coordinator.accept(a.hex, offer.fileId))
            // The wait ends only when b counts the file as received and a counts it as sent.
            await("file") { b.coordinator.currentSnapshot().completedIncoming == 1L && a.coordinator.currentSnapshot().completedOutgoing == 1L }
            val received = b.files.restorePrepared().single { it.fileId == offer.fileId }
            assertEquals(DesktopTransferDirection.INCOMING, received.direction)
            // Opens each stored chunk in index order with the file's content key, id and hash,
            // then joins the clear bytes.
            val clear = (0 until received.chunkCount).fold(ByteArray(0)) { whole, index ->
                whole + DesktopFileCrypto.open(received.contentKey, received.fileId, index, received.contentSha256, b.files.readSealed(received, index)!!)
            }
            assertContentEquals(content, clear)
        } finally {
            // Closes both transports even when an assertion fails, so nothing start() launched
            // outlives the test.
            a.transport.get().close()
            b.transport.get().close()
        }
    }
}
