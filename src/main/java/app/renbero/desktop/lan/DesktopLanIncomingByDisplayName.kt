/*
 * Orders incoming views by case-insensitive display name, lowercasing both sides; names differing
 * only in case compare equal.
 */
package app.renbero.desktop.lan

class DesktopLanIncomingByDisplayName : Comparator<DesktopLanIncomingView> {
    override fun compare(a: DesktopLanIncomingView, b: DesktopLanIncomingView): Int {
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
