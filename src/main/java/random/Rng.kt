package random

/**
 * A repeatable random sequence: the same seed always gives the same floats.
 */
class Rng(seed: Float) {
    /**
     * Seeded by the float's bits, so 0.0 and -0.0 give different sequences.
     */
    private val random = kotlin.random.Random(java.lang.Float.floatToIntBits(seed))

    fun nextFloat(): Float = random.nextFloat()
}
