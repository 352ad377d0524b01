package gradient

/**
 * One colour of a GradientRamp with its weight.
 */
class RampStop(val weight: Float, val color: Int)

/**
 * Colours picked at random by weight: sample() gives the index of a stop, each with the chance
 * of its weight in the sum of weights.
 */
class GradientRamp(private val stops: Array<RampStop>) {
    fun sample(): Number {
        // With weights 1 and 3, r below 1 gives 0 and anything else gives 1, so index 1 comes 3
        // times in 4.
        var r = kotlin.random.Random.nextFloat() * stops.sumOf { it.weight.toDouble() }.toFloat()
        for (i in stops.indices) {
            r -= stops[i].weight
            if (r < 0) return i
        }
        // Reached when float rounding leaves r at or above 0.
        return stops.size - 1
    }
}
