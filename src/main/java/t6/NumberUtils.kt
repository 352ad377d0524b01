package t6

import kotlin.math.roundToInt

/**
 * formatPercent rounds halves up, so 42.5 gives "43" and -0.5 gives "0".
 */
object NumberUtils {
    /**
     * A percentage (0..100) as a whole number, e.g. 42.4 gives "42".
     */
    fun formatPercent(value: Float): String = value.roundToInt().toString()
}
