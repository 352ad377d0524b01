package app.thunder

/**
 * The landscape context's time of day, read from the sun: night once the sun is 6 degrees under
 * the horizon (civil dusk).
 */
class ContextTime(private val context: Actor) {
    /**
     * Strictly below -6: at exactly -6° it still counts as day.
     */
    fun isNight(): Boolean = context.sunState.sun.horizon.altitude < -6
}
