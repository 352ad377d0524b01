package util

/**
 * The number part of numbered names: format(3) is "3", as in "lightening_3".
 */
object NameNumbers {
    /**
     * No padding: 12 gives "12" and 3 gives "3", unlike StringUtil.formatNumber.
     */
    @JvmStatic
    fun format(n: Int): String = n.toString()
}
