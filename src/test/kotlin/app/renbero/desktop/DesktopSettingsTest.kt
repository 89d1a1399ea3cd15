/*
 * Checks that the relay and BLE courier switches of DesktopSettings set both the text and file
 * flags of the policy, and that the resulting policy routes files nearest first.
 */
package app.renbero.desktop

import app.renbero.shared.routing.RouteTransport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopSettingsTest {
    @Test
    fun switchesDrivePolicyAndFileRoute() {
        val off = DesktopSettings(relayMailbox = false, bleCourierFiles = false).policy()
        assertFalse(off.mailboxText || off.mailboxFiles || off.courierText || off.courierFiles)
        val on = DesktopSettings(relayMailbox = true, bleCourierFiles = true).policy()
        assertTrue(on.mailboxText && on.mailboxFiles && on.courierText && on.courierFiles)

        assertEquals(RouteTransport.LOCAL_WIFI, on.routeFile(lanReachable = true, bleReachable = true).transport)
        assertEquals(RouteTransport.BLE_COURIER, on.routeFile(lanReachable = false, bleReachable = true).transport)
        assertEquals(RouteTransport.MAILBOX, on.routeFile(lanReachable = false, bleReachable = false).transport)
        // BLE is reachable in the call below, so the null result expects bleCourierFiles to
        // default to off.
        val lanOnly = DesktopSettings(localWifi = false, relayMailbox = false).policy()
        assertNull(lanOnly.routeFile(lanReachable = true, bleReachable = true).transport)
    }
}
