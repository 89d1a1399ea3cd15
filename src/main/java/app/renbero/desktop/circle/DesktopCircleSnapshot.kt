/*
 * Immutable state passed to onChange; the defaults give no circles and an initial status.
 */
package app.renbero.desktop.circle

data class DesktopCircleSnapshot(val circles:List<DesktopCircleView> = emptyList(),val status:String="Круги готовы к защищённой синхронизации")
