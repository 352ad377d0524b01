package utils

/**
 * Negative numbers are not padded: -3 gives "-3".
 */
object StringUtil {
    /**
     * At least two digits: 3 gives "03", 12 gives "12".
     */
    @JvmStatic
    fun formatNumber(n: Int): String = if (n in 0..9) "0$n" else n.toString()
}
