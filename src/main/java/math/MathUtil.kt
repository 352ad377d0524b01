package math

object MathUtil {
    /**
     * max is never reached: nextFloat is below 1.
     */
    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + kotlin.random.Random.nextFloat() * (max - min)

    @JvmStatic
    fun randomFromRange(range: base.Range): Float = randomFloat(range.min, range.max)

    @JvmStatic
    fun randomRange(min: Float, max: Float): Float = randomFloat(min, max)

    /**
     * A whole number from min to max, both included.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = kotlin.random.Random.nextInt(min, max + 1)

    /**
     * Throws on an empty array.
     */
    @JvmStatic
    fun pickRandomInt(values: IntArray): Int = values.random()

    /**
     * Throws on an empty array.
     */
    @JvmStatic
    fun <T> pickRandom(values: Array<T>): T = values.random()

    /**
     * A repeatable value in 0..1 for a moment: the same ms and period always give the same value,
     * moments apart by more than a few seconds give unrelated ones.
     */
    @JvmStatic
    fun jitter(ms: Long, period: Float): Float {
        val v = kotlin.math.sin(ms / 1000.0 / period) * 43758.5453
        return (v - kotlin.math.floor(v)).toFloat()
    }
    /**
     * v mapped linearly from a..b onto c..d, clamped to c..d: a value past b gives d.
     */
    @JvmStatic
    fun map(v: Float, a: Float, b: Float, c: Float, d: Float): Float = c + ((v - a) / (b - a)).coerceIn(0f, 1f) * (d - c)

    @JvmStatic
    fun max(a: Float, b: Float): Float = if (a > b) a else b

    /**
     * v, at most max.
     */
    @JvmStatic
    fun limit(max: Float, v: Float): Float = if (v > max) max else v

    /**
     * Nearest whole number, halves rounded up: 10.5 gives 11.
     */
    @JvmStatic
    fun round(f: Float): Int = kotlin.math.floor(f + 0.5f).toInt()

    @JvmStatic
    fun toRadians(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun toDegrees(radians: Float): Float = Math.toDegrees(radians.toDouble()).toFloat()
}
