package util

/**
 * Uniform random fractions, 0 included, 1 excluded.
 */
object RandomSource {
    fun nextFraction(): Double = kotlin.random.Random.nextDouble()

    /**
     * Same as nextFraction: a uniform double, 0 included, 1 excluded.
     */
    fun next(): Double = nextFraction()
}
