/*
 * Adds the increment to the attempt count as a function value.
 */
package app.renbero.desktop.lan

internal object DesktopLanAttemptSum : (Int, Int) -> Int {
    override fun invoke(attempts: Int, increment: Int): Int {
        return attempts + increment
    }
}
