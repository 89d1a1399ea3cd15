/*
 * Decides when an ACK replay run has finished. Each observe call checks protocol drain flags and
 * transport counters, and compares native write counts with a baseline. It returns true only after
 * the written-frame count has stayed unchanged for stableDrainNanos while every condition holds.
 * The instance keeps the last frame count and the start of its window between calls, so one gate
 * serves one run. Any failed condition clears that state.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleFileCoordinatorSnapshot
import app.renbero.desktop.ble.DesktopBleNativeSnapshot

internal class DesktopBleAckReplayCompletionGate(
  private val stableDrainNanos: Long = 1_000_000_000L,
) {
  private var lastAcceptedFrames: Long? = null
  private var stableSinceNanos: Long? = null

  init {
    require(stableDrainNanos > 0)
  }

  fun observe(
    nowNanos: Long,
    sameMessageIdReplayed: Boolean,
    durableRecordDrained: Boolean,
    currentCoordinator: DesktopBleFileCoordinatorSnapshot,
    baselineNative: DesktopBleNativeSnapshot,
    currentNative: DesktopBleNativeSnapshot,
  ): Boolean {
    require(nowNanos >= 0)
    val transport = currentCoordinator.transport
    val protocolDrained =
      sameMessageIdReplayed &&
        durableRecordDrained &&
        transport.replayedFileMessages > 0 &&
        transport.deliveryAcksReceived > 0 &&
        transport.pendingVerifiedAckMessages == 0 &&
        transport.pendingFileMessages == 0
    val nativeClean =
      currentNative.writtenFrames > baselineNative.writtenFrames &&
        currentNative.writeFailures == baselineNative.writeFailures
    if (!protocolDrained || !nativeClean) {
      lastAcceptedFrames = null
      stableSinceNanos = null
      return false
    }
    // Any new written frame restarts the stability window.
    if (lastAcceptedFrames != currentNative.writtenFrames) {
      lastAcceptedFrames = currentNative.writtenFrames
      stableSinceNanos = nowNanos
      return false
    }
    val stableSince = stableSinceNanos ?: return false
    // The first test rejects a clock that went backwards. With the 1 s default, if frames stay
    // steady from 2.0 s, this returns true from 3.0 s.
    return nowNanos >= stableSince && nowNanos - stableSince >= stableDrainNanos
  }
}
