/*
 * Decides on each observe call whether an incoming file receive has finished, by comparing
 * coordinator transport counters and native write counters with their baselines. Between calls it
 * keeps the last native frame count seen and the time that count first appeared, so the caller
 * must poll it repeatedly.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBleNativeSnapshot

/**
 * Reports completion once the terminal ACK evidence has held, with an unchanged
 * native written-frame count, for at least the stable drain period.
 */
internal class DesktopBleReceiveCompletionGate(
    private val stableDrainNanos: Long = 1_000_000_000L,
) {
    init {
        require(stableDrainNanos > 0)
    }

    private var lastAcceptedFrames: Long? = null
    private var stableSinceNanos: Long? = null

    fun observe(
        nowNanos: Long,
        baselineCoordinator: DesktopBleFileCoordinatorSnapshot,
        currentCoordinator: DesktopBleFileCoordinatorSnapshot,
        baselineNative: DesktopBleNativeSnapshot,
        currentNative: DesktopBleNativeSnapshot,
    ): Boolean {
        require(nowNanos >= 0)
        val baseline = baselineCoordinator.transport
        val current = currentCoordinator.transport
        val peerObservedTerminalAck =
            currentCoordinator.completedIncoming > baselineCoordinator.completedIncoming &&
                current.deliveryAcksSent > baseline.deliveryAcksSent &&
                current.deliveryAcksReceived > baseline.deliveryAcksReceived &&
                current.pendingVerifiedAckMessages == 0 &&
                current.pendingFileMessages == 0
        val nativeAckFramesAccepted =
            currentNative.writtenFrames > baselineNative.writtenFrames &&
                currentNative.writeFailures == baselineNative.writeFailures
        // If any condition is missing, the tracked state is cleared, so the drain period starts
        // over once the evidence returns.
        if (!peerObservedTerminalAck || !nativeAckFramesAccepted) {
            lastAcceptedFrames = null
            stableSinceNanos = null
            return false
        }
        // A new frame count restarts the timer and returns false. For example, 7 frames at time 0
        // and then 7 frames at 1_000_000_000 with the default period returns true.
        if (lastAcceptedFrames != currentNative.writtenFrames) {
            lastAcceptedFrames = currentNative.writtenFrames
            stableSinceNanos = nowNanos
            return false
        }
        val since = stableSinceNanos ?: return false
        // The first check returns false when the clock has gone backwards.
        return nowNanos >= since && nowNanos - since >= stableDrainNanos
    }
}
