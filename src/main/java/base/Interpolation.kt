package base

object Interpolation {
    /**
     * Maps v from a..b onto c..d linearly, without clamping: map(3, 1, 5, 50, 200) is 125.
     */
    @JvmStatic
    fun map(v: Float, a: Float, b: Float, c: Float, d: Float): Float = c + (v - a) / (b - a) * (d - c)
}
