package app.renbero.desktop.lan

internal object DesktopLanAttemptSum : (Int, Int) -> Int {
    override fun invoke(num: Int, num2: Int): Int {
        // Plain Int addition, so Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE.
        return num + num2
    }
}
