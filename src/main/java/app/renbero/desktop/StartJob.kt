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

/**
 * Builds the circle, LAN and BLE/courier objects and stores each in its AtomicReference. Every
 * snapshot callback posts to the Swing event thread through invokeLater.
 */
private fun startJob(
    launchScope: CoroutineScope,
    circleController: AtomicReference<DesktopCircleController?>,
    preparer: DesktopFilePreparer,
    lanRuntime: AtomicReference<DesktopLanRuntime?>,
    circleSnapshotDelegate: MutableState<DesktopCircleSnapshot?>,
    settingsDelegate: MutableState<DesktopSettings?>,
    lanSnapshotDelegate: MutableState<DesktopLanRuntimeSnapshot?>,
    bleFileCoordinator: AtomicReference<DesktopBleFileCoordinator?>,
    courierBridge: AtomicReference<DesktopCourierBridge?>,
    bleTransport: AtomicReference<DesktopBleNativeTransport?>,
    bleFileSnapshotDelegate: MutableState<DesktopBleFileCoordinatorSnapshot?>,
    courierBridgeSnapshotDelegate: MutableState<DesktopCourierBridgeSnapshot?>,
    bleNativeSnapshotDelegate: MutableState<DesktopBleNativeSnapshot?>,
) {
    val vaultRoot = DesktopFilePreparer.defaultVaultRoot()
    // LAN, circles, the file coordinator, the courier bridge and the announces all use this one
    // identity.
    val identity = DesktopLanIdentity.load(DesktopSecretStores.forCurrentOs(vaultRoot))
    // The LAN runtime is created after the circle controller, so it is looked up on each call.
    val circles = DesktopCircleController.default(
        identity,
        peerProvider = { lanRuntime.get()?.authenticatedCirclePeers() ?: emptyList() },
        sender = { peerId, bytes -> lanRuntime.get()?.sendCircle(peerId, bytes) ?: false },
        onChange = { value ->
            SwingUtilities.invokeLater {
                circleSnapshotDelegate.renbeRoDesktopLambda54(value)
            }
        },
    )
    circleController.set(circles)
    val runtime = DesktopLanRuntime(
        filePreparer = preparer,
        identityProvider = { identity },
        localProfileProvider = { DesktopLocalProfile(settingsDelegate.renbeRoDesktopLambda18().profileName, settingsDelegate.renbeRoDesktopLambda18().deviceName) },
        onCircle = { peerId, signing, noise, encoded -> circles.receive(peerId, signing, noise, encoded) },
        onRoutingPacket = circles::receiveRouted,
        onChange = { result ->
            SwingUtilities.invokeLater {
                lanSnapshotDelegate.renbeRoDesktopLambda50(result)
            }
        },
    )
    lanRuntime.set(runtime)
    // A LAN start failure is written into the current LAN snapshot and does not stop the BLE setup
    // below. The runtime stays stored even when start fails.
    runCatching { runtime.start() }.onFailure { error ->
        SwingUtilities.invokeLater {
            lanSnapshotDelegate.renbeRoDesktopLambda50(
                lanSnapshotDelegate.renbeRoDesktopLambda49().copy(
                    message = "LAN не запущен: ${error.message}",
                ),
            )
        }
    }
    // A failure here ends up in the BLE snapshot only. References already set before the failing
    // step remain set.
    runCatching {
        // The transport is created later, so packetSender looks it up on each call and reports
        // false until it exists.
        val fileCoordinator = DesktopBleFileCoordinator(
            identity = identity,
            fileIdentityProvider = runtime::localPublicIdentity,
            filePreparer = preparer,
            stateStore = DesktopFileTransferStateStore.default(),
            packetSender = { linkId, packet ->
                bleTransport.get()?.sendPackets(linkId, packet) ?: false
            },
            deliveryJournal = DesktopBleDeliveryJournal.default(),
            onChange = { value ->
                SwingUtilities.invokeLater {
                    bleFileSnapshotDelegate.renbeRoDesktopLambda32(value)
                }
            },
        )
        bleFileCoordinator.set(fileCoordinator)
        // announceCreator reads the settings on every call, so a renamed profile or device shows
        // in the next announce.
        val bridge = DesktopCourierBridge(
            localPeerId = identity.peerId,
            localIdentityProvider = runtime::localPublicIdentity,
            identityStore = DesktopCourierStore.default(),
            sender = { linkId, packet -> bleTransport.get()?.send(linkId, packet) ?: false },
            announceCreator = {
                DesktopBleAnnounce.create(
                    identity,
                    profileName = settingsDelegate.renbeRoDesktopLambda18().profileName,
                    deviceName = settingsDelegate.renbeRoDesktopLambda18().deviceName,
                )
            },
            courierAnnounceCreator = { destinationId, payload ->
                DesktopBleAnnounce.createCourier(identity, destinationId, payload)
            },
            localSigningKeyProvider = identity::signingPublicKey,
            onChange = { value ->
                SwingUtilities.invokeLater {
                    courierBridgeSnapshotDelegate.renbeRoDesktopLambda29(value)
                }
            },
        )
        courierBridge.set(bridge)
        // Control packets go to the courier bridge, and data packets go to the file coordinator.
        val packetRouter = DesktopBlePacketRouter(
            control = bridge::receive,
            data = fileCoordinator::receive,
        )
        val transport = DesktopBleNativeTransport(
            packetReceiver = packetRouter::receive,
            connectionListener = { linkId -> bridge.startAnnouncing(linkId) },
            disconnectListener = { linkId ->
                bridge.disconnected(linkId)
                fileCoordinator.disconnected(linkId)
            },
            onChange = { value ->
                SwingUtilities.invokeLater {
                    bleNativeSnapshotDelegate.renbeRoDesktopLambda26(value)
                }
            },
        )
        // The transport is stored last. Until this point, both sender lambdas return false.
        bleTransport.set(transport)
    }.onFailure { error ->
        SwingUtilities.invokeLater {
            // This replaces the whole BLE snapshot rather than copying it, and uses a fixed text
            // when the error has no message.
            bleNativeSnapshotDelegate.renbeRoDesktopLambda26(
                DesktopBleNativeSnapshot(
                    false,
                    state = "failed",
                    message = "BLE/courier не запущен: " + (error.message ?: "защищённое хранилище недоступно"),
                ),
            )
        }
    }
}
