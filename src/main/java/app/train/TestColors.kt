package app.train

/**
 * The carriage colours, in the order of PassengerTrain's colour ramp.
 */
object TestColors {
    /**
     * Index it with PassengerTrain.getColorIndex(). Each call builds a new array.
     */
    fun colors(): IntArray = intArrayOf(0x7C3131, 0x385675, 0x517840)
}
