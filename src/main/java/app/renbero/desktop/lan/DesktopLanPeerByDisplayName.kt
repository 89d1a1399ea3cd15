/*
 * Orders peer views by display name, lowercasing both so case is ignored and case-only differences
 * tie.
 */
package app.renbero.desktop.lan

class DesktopLanPeerByDisplayName : Comparator<DesktopLanPeerView> {
    override fun compare(a: DesktopLanPeerView, b: DesktopLanPeerView): Int {
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
