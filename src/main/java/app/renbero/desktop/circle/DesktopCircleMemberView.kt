/*
 * Display row for one circle member; the controller fills rootIdHex with the member's signing key
 * in hex.
 */
package app.renbero.desktop.circle

import app.renbero.shared.circle.CircleRole

data class DesktopCircleMemberView(val rootIdHex:String,val peerIdHex:String?,val role:CircleRole,val local:Boolean,val connected:Boolean)
