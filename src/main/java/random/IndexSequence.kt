package random

/**
 * The indices 0 until size in an order shuffled by the seed, each given once per round of
 * `length` draws (length and count cap the round: min of size, length, count); next() starts a
 * new round when one is used up.
 */
class IndexSequence(size: Int, length: Int, count: Int, seed: Float) {
    private val order = (0 until size).toMutableList()
    private val round = minOf(size, length, count)
    private val rng = Rng(seed)
    /**
     * Starting at round forces a shuffle on the first next().
     */
    private var position = round

    fun next(): Int {
        if (position >= round) {
            for (i in order.size - 1 downTo 1) {
                // Fisher–Yates swap. The cap keeps j ≤ i should the float times (i+1) round up to
                // i+1.
                val j = (rng.nextFloat() * (i + 1)).toInt().coerceAtMost(i)
                val t = order[i]; order[i] = order[j]; order[j] = t
            }
            position = 0
        }
        return order[position++]
    }
}
