/*
 * Immutable desktop snapshot of one circle: its epoch, readiness, messages, members, pending
 * object count and a local role that may be null.
 */
package app.renbero.desktop.circle

import app.renbero.shared.circle.CircleRole

data class DesktopCircleView(
  val circleIdHex: String,
  val name: String,
  val epoch: Long,
  val memberCount: Int,
  val ready: Boolean,
  val messages: List<DesktopCircleMessage>,
  val pendingObjects: Int,
  val localRole: CircleRole?,
  val members: List<DesktopCircleMemberView>,
)
