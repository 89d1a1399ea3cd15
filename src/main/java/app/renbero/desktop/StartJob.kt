/*
 * Builds and wires the desktop networking stack at startup. It loads one identity and shares it
 * with the circle controller, the LAN runtime, and the BLE file coordinator, courier bridge,
 * packet router and native transport, publishing each component into its AtomicReference.
 * Components reach later ones through those references at call time, so a callback that fires
 * before its target is set gets false or an empty list. Every snapshot callback posts its value to
 * the Swing event thread before writing Compose state. A LAN start failure and a BLE setup failure
 * are caught separately and shown as status text, so one does not stop the other.
 */
package app.renbero.desktop

import androidx.compose.runtime.MutableState

import app.renbero.desktop.ble.DesktopBleAnnounce
import app.renbero.desktop.ble.DesktopBleDeliveryJournal
import app.renbero.desktop.ble.DesktopBleFileCoordinator
import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.ble.DesktopBlePacketRouter
import app.renbero.desktop.ble.DesktopCourierBridge
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot
import app.renbero.desktop.ble.DesktopCourierStore
import app.renbero.desktop.circle.DesktopCircleController
import app.renbero.desktop.circle.DesktopCircleSnapshot
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileTransferStateStore
import app.renbero.desktop.file.DesktopSecretStores
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.desktop.lan.DesktopLocalProfile

import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AtomicReference parameters are filled here for the caller, and the MutableState parameters
 * are only written from the Swing event thread.
 */
internal fun startJob(
    launchScope: CoroutineScope,
    circleController: AtomicReference<DesktopCircleController?>,
    preparer: DesktopFilePreparer,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    circleSnapshot: MutableState<DesktopCircleSnapshot>,
    settings: MutableState<DesktopSettings>,
    lanSnapshot: MutableState<DesktopLanRuntimeSnapshot>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    courierBridge: AtomicReference<DesktopCourierBridge?>,
    bleTransport: AtomicReference<DesktopBleNativeTransport?>,
    bleFileSnapshot: MutableState<DesktopBleFileCoordinatorSnapshot>,
    courierBridgeSnapshot: MutableState<DesktopCourierBridgeSnapshot>,
    bleNativeSnapshot: MutableState<DesktopBleNativeSnapshot>,
) {
    val vaultRoot = DesktopFilePreparer.defaultVaultRoot()
    // This load sits outside both runCatching blocks, so if it throws, no component is created or
    // published.
    val identity = DesktopLanIdentity.load(DesktopSecretStores.forCurrentOs(vaultRoot))
    // The LAN runtime is created after the circle controller, so it is looked up on each call.
    val circles = DesktopCircleController.default(
        identity,
        peerProvider = { lanRuntime.get()?.authenticatedCirclePeers() ?: emptyList() },
        sender = { peerId, bytes -> lanRuntime.get()?.sendCircle(peerId, bytes) ?: false },
        onChange = { value ->
            SwingUtilities.invokeLater {
                // The snapshot is handed to Compose on the Swing thread, whichever thread raised
                // onChange.
                circleSnapshot.value = value
            }
        },
    )
    // Published before the LAN runtime exists, so until the runtime is set below, peerProvider
    // yields an empty list and sender reports false.
    circleController.set(circles)
    // A member whose LAN session authenticated or closed gets its pending circle objects again.
    val authenticatedPeers = AtomicReference(emptySet<String>())
    // The runtime is created here but not started. In onSnapshot, getAndSet swaps the
    // authenticated set atomically, and only the peers that changed state are notified. For
    // example, previous {A, B} and current {B, C} give {A, C}, each passed to sessionChanged in
    // its own coroutine, while B is skipped.
    val runtime = DesktopLanRuntime(
        files = preparer,
        identityProvider = { identity },
        profileProvider = { DesktopLocalProfile(settings.value.profileName, settings.value.deviceName) },
        onIncomingCircle = { peerId, signing, noise, encoded -> circles.receive(peerId, signing, noise, encoded) },
        onCircleAck = circleAckReceiver(circles),
        onSnapshot = { snapshot ->
            val authenticated = snapshot.peers.filter { it.authenticated }.map { it.peerIdHex }.toSet()
            val previous = authenticatedPeers.getAndSet(authenticated)
            (authenticated - previous + (previous - authenticated)).forEach { launchScope.launch { circles.sessionChanged(it) } }
            SwingUtilities.invokeLater {
                // Written after the sessionChanged coroutines are launched, not after they finish.
                lanSnapshot.value = snapshot
            }
        },
    )
    // Set before start so that circle callbacks raised during start can already reach the runtime.
    lanRuntime.set(runtime)
    // On failure only the status is replaced through copy, keeping the rest of the snapshot. The
    // runtime stays published, and BLE setup below still runs.
    runCatching { runtime.start() }.onFailure { error ->
        SwingUtilities.invokeLater {
            lanSnapshot.value =
                lanSnapshot.value.copy(
                    status = "LAN не запущен: ${error.message}",
                )
        }
    }
    // An exception from any constructor in this block ends it, and components already published
    // stay in their references.
    runCatching {
        // The transport is created later, so sendPackets looks it up on each call and reports
        // false until it exists.
        val fileCoordinator = DesktopBleFileCoordinator(
            identity = identity,
            trustedIdentities = fileCoordinatorTrustedIdentities(runtime),
            files = preparer,
            stateStore = DesktopFileTransferStateStore.default(),
            sendPackets = { linkId, packet ->
                bleTransport.get()?.sendPackets(linkId, packet) ?: false
            },
            deliveryJournal = DesktopBleDeliveryJournal.default(),
            onSnapshot = { value ->
                SwingUtilities.invokeLater {
                    bleFileSnapshot.value = value
                }
            },
        )
        // Published before the transport exists, so its packets are only sent once the transport
        // is set.
        bleFileCoordinator.set(fileCoordinator)
        // signedAnnouncement reads the settings on every call, so a renamed profile or device shows
        // in the next announce.
        val bridge = DesktopCourierBridge(
            localPeerId = identity.peerId,
            trustedIdentities = trustedIdentitiesProvider(runtime),
            store = DesktopCourierStore.default(),
            nativeWriter = { linkId, packet -> bleTransport.get()?.send(linkId, packet) ?: false },
            signedAnnouncement = {
                DesktopBleAnnounce.create(
                    identity,
                    profileName = settings.value.profileName,
                    deviceName = settings.value.deviceName,
                )
            },
            courierAnnouncement = { destinationId, payload ->
                DesktopBleAnnounce.createCourier(identity, destinationId, payload)
            },
            noisePrivateKeyProvider = noisePrivateKeyProvider(identity),
            onSnapshot = { value ->
                SwingUtilities.invokeLater {
                    courierBridgeSnapshot.value = value
                }
            },
        )
        // The bridge stays reachable through this reference even if building the router or
        // transport fails.
        courierBridge.set(bridge)
        // Incoming BLE packets are split between the courier bridge and the file coordinator; the
        // router decides which receives each one.
        val packetRouter = DesktopBlePacketRouter(
            carrier = bridge::receive,
            privateFile = fileCoordinator::receive,
        )
        // A new link starts bridge announcing, and a dropped link is reported to the bridge first,
        // then to the file coordinator.
        val transport = DesktopBleNativeTransport(
            onPacket = packetRouter::receive,
            onConnected = { linkId -> bridge.startAnnouncing(linkId) },
            onDisconnected = { linkId ->
                bridge.disconnected(linkId)
                fileCoordinator.disconnected(linkId)
            },
            onSnapshot = { value ->
                SwingUtilities.invokeLater {
                    bleNativeSnapshot.value = value
                }
            },
        )
        // From here on, the coordinator's sendPackets and the bridge's nativeWriter reach this
        // transport instead of returning false.
        bleTransport.set(transport)
    }.onFailure { error ->
        SwingUtilities.invokeLater {
            // The whole snapshot is replaced with a failed, not-running state, and a fixed
            // fallback text is used when the error has no message.
            bleNativeSnapshot.value =
                DesktopBleNativeSnapshot(
                    false,
                    state = "failed",
                    status = "BLE/courier не запущен: " + (error.message ?: "защищённое хранилище недоступно"),
                )
        }
    }
}
