package horse

/**
 * A strip of the view where horses walk: from startX to endX (view art px, divided by the vector
 * scale) along the ground line y. Horses added to it take turns entering at either end.
 */
class HorseArea(val startX: Float, val endX: Float, val y: Float) {
    /**
     * Whether the horse added last enters at startX (else at endX).
     */
    var fromStart = false
        private set

    fun onHorseAdded() {
        // The first horse gets true and enters at startX, the next at endX, and so on.
        fromStart = !fromStart
    }
}
