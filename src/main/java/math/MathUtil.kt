package math

object MathUtil {
    @JvmStatic
    fun max(a: Float, b: Float): Float = if (a > b) a else b
}
