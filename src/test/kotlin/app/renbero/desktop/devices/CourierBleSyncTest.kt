/*
 * Runs three desktops, each with a real native BLE transport on the helper from stubs/ble-helper,
 * plus a courier bridge and a file coordinator behind one packet router. Each desktop's courier
 * switch is toggled through syncCourierBle. The test follows one envelope: the phone hands it to
 * the carrier, the carrier stores it, and once the destination comes up it is forwarded, until the
 * destination's acknowledgement removes it. Progress is observed only through the counters each
 * bridge publishes through onSnapshot.
 */
package app.renbero.desktop.devices

import androidx.compose.runtime.mutableStateOf
import app.renbero.desktop.DesktopSettings
import app.renbero.desktop.ble.DesktopBleAnnounce
import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.ble.DesktopBlePacketRouter
import app.renbero.desktop.ble.DesktopCourierBridge
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot
import app.renbero.desktop.ble.DesktopCourierStore
import app.renbero.desktop.ble.bleTestSecrets
import app.renbero.desktop.ble.courierAck
import app.renbero.desktop.ble.courierPayload
import app.renbero.desktop.ble.standInBleHelper
import app.renbero.desktop.connectedCallback
import app.renbero.desktop.courierPacketReceiver
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferStateStore
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferManifestStore
import app.renbero.desktop.file.hex
import app.renbero.desktop.fileCoordinatorPacketReceiver
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.await
import app.renbero.desktop.noisePrivateKeyProvider
import app.renbero.desktop.syncCourierBle
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * Courier sync as the root wiring joins it: desktops on the stand-in BLE helper (stubs/ble-helper),
 * each transport started and closed by syncCourierBle as its BLE courier switch says.
 */
class CourierBleSyncTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Built on first use, when a transport first asks for its helper, and then shared by all
     * desktops of the test.
     */
    private val helper by lazy { standInBleHelper(dir) }

    /** One desktop wired as StartJob wires it, with its own BLE courier switch. */
    private inner class Desktop(name: String) {
        val identity = DesktopLanIdentity.ephemeral()
        val settings = mutableStateOf(DesktopSettings(bleCourierFiles = true))
        var trusted = emptyList<DesktopLanTrustedIdentity>()
        private val root = dir.resolve(name)
        /**
         * This is lateinit because the coordinator and the bridge reach the transport through
         * lambdas created before it exists. They read it only when sending, after init has
         * assigned it.
         */
        lateinit var transport: DesktopBleNativeTransport
        @Volatile var bridgeSnapshot = DesktopCourierBridgeSnapshot()
        val coordinator = DesktopBleFileCoordinator(
            identity, { trusted },
            DesktopFilePreparer(DesktopFileVault(root.resolve("vault"), 1L shl 20), DesktopTransferManifestStore(root.resolve("vault"), bleTestSecrets)),
            DesktopFileTransferStateStore(root.resolve("state"), bleTestSecrets),
            sendPackets = { link, packets -> transport.sendPackets(link, packets) },
        )
        val bridge = DesktopCourierBridge(
            identity.peerId, { trusted }, DesktopCourierStore(root.resolve("courier"), bleTestSecrets),
            nativeWriter = { link, packet -> transport.send(link, packet) },
            signedAnnouncement = { DesktopBleAnnounce.create(identity, settings.value.profileName, settings.value.deviceName) },
            courierAnnouncement = { to, payload -> DesktopBleAnnounce.createCourier(identity, to, payload) },
            noisePrivateKeyProvider = noisePrivateKeyProvider(identity),
            onSnapshot = { bridgeSnapshot = it },
        )
        val router = DesktopBlePacketRouter(courierPacketReceiver(bridge), fileCoordinatorPacketReceiver(coordinator))
        /**
         * A var that the transport reads through a lambda on every packet, so a test may replace
         * it after the transport exists.
         */
        var onPacket: (String, ByteArray) -> Unit = { link, packet -> router.receive(link, packet) }

        init {
            // The transport is built last because its callbacks close over the bridge and the
            // coordinator. A lost link is reported to both of them.
            transport = DesktopBleNativeTransport({ helper }, { link, packet -> onPacket(link, packet) }, connectedCallback(bridge), { link ->
                bridge.disconnected(link)
                coordinator.disconnected(link)
            })
        }

        val asTrusted get() = DesktopLanTrustedIdentity(identity.peerId.hex(), identity.fingerprint, identity.signingPublicKey)

        /**
         * Changes only the courier switch, then lets syncCourierBle start or stop the transport
         * from the settings, blocking until it returns.
         */
        fun sync(courier: Boolean) = runBlocking {
            settings.value = settings.value.copy(bleCourierFiles = courier)
            syncCourierBle(transport, settings)
        }
    }

    @Test
    fun `the courier switch starts BLE, an envelope handed over is stored, forwarded to its destination and acknowledged`() {
        val carrier = Desktop("carrier")
        val phone = Desktop("phone")
        val destination = Desktop("destination")
        // Only the carrier trusts both other desktops; the phone and the destination each trust
        // only the carrier.
        carrier.trusted = listOf(phone.asTrusted, destination.asTrusted)
        phone.trusted = listOf(carrier.asTrusted)
        destination.trusted = listOf(carrier.asTrusted)
        // The destination plays its phone: it acks, sealed to the carrier, the envelope that reaches it.
        destination.onPacket = { link, raw ->
            destination.router.receive(link, raw)
            courierAck(raw, destination.identity, carrier.identity)?.let { destination.transport.send(link, it) }
        }
        try {
            // Switch off: nothing is started.
            carrier.sync(false)
            assertEquals("stopped", carrier.transport.currentSnapshot().state)
            // Switch on: both announce on connect and bind each other's link.
            carrier.sync(true)
            phone.sync(true)
            // Each side's bridge counts one trusted link once the two have announced to each
            // other.
            await("announce") { carrier.bridgeSnapshot.trustedLinks == 1 && phone.bridgeSnapshot.trustedLinks == 1 }

            // The phone hands the carrier an envelope for the destination, which is not in range.
            val messageId = Random.nextBytes(8)
            val link = phone.transport.currentSnapshot().peers.keys.single()
            // A courier announcement from the phone, addressed to the destination's peer id. Its
            // payload carries a fresh 8-byte message id and 300 random bytes.
            phone.transport.send(link, DesktopBleAnnounce.createCourier(phone.identity, destination.identity.peerId, courierPayload(messageId, Random.nextBytes(300))))
            await("store") { carrier.bridgeSnapshot.stored == 1 }
            assertEquals(1L, carrier.bridgeSnapshot.accepted)

            // The phone's switch off closes its transport; the carrier loses the link.
            phone.sync(false)
            assertEquals("stopped", phone.transport.currentSnapshot().state)
            assertEquals(0, phone.bridgeSnapshot.trustedLinks)
            // The carrier learns of the closed link through the transport's disconnect callback.
            await("link lost") { carrier.bridgeSnapshot.trustedLinks == 0 }

            // The destination comes into range: the carrier forwards the envelope and drops it on the ack.
            destination.sync(true)
            await("ack") { carrier.bridgeSnapshot.acknowledged == 1L }
            assertEquals(1L, carrier.bridgeSnapshot.forwarded)
            // The envelope was forwarded once, acknowledged once, and is no longer stored.
            assertEquals(0, carrier.bridgeSnapshot.stored)
        } finally {
            // Closes every transport even when an assertion fails.
            listOf(carrier, phone, destination).forEach { it.transport.close() }
        }
    }
}
