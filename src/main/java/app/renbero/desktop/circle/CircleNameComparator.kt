/*
 * Orders circle views by name, compared after lowercasing, so case does not affect order.
 */
package app.renbero.desktop.circle

class CircleNameComparator: Comparator<DesktopCircleView> {override fun compare(a:DesktopCircleView,b:DesktopCircleView)=compareValues(a.name.lowercase(),b.name.lowercase())}
