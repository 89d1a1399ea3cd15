/*
 * Adapts this controller's receiveAck into a plain two-string callback bound to it.
 */
package app.renbero.desktop

import app.renbero.desktop.circle.DesktopCircleController

internal fun circleAckReceiver(controller: DesktopCircleController): (String, String) -> Unit = controller::receiveAck
