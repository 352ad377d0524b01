package base

/**
 * Forwards to MathUtil.map.
 */
object Interpolation {
    /**
     * Maps v from a..b onto c..d linearly, clamped to c..d: map(3, 1, 5, 50, 200) is 125.
     */
    @JvmStatic
    fun map(v: Float, a: Float, b: Float, c: Float, d: Float): Float = math.MathUtil.map(v, a, b, c, d)
}
