package weather

/**
 * The frame table of the "weather_icon" frames in the UI atlas: one frame per sky condition.
 * The hidden index shows no icon (no condition known).
 */
object SeasonFrames {
    private val names = arrayOf("fair", "partlyCloudy", "overcast")

    /**
     * Hidden is -2, apart from the -1 that WeatherUtils.isUnset treats as no frame picked.
     */
    fun getHiddenIndex(): Int = -2

    fun getOverlayIndex(): Int = 2

    /**
     * The excluded frame is the overlay frame, index 2 ("overcast").
     */
    fun getExcludedIndex(): Int = getOverlayIndex()

    /** No frame of this atlas carries an overlay. */
    fun isOverlaid(i: Int): Boolean = false

    /** Frost dims the icon; an unknown temperature leaves it whole. */
    fun alphaFor(temperature: Float): Float = if (temperature < 0f) 0.8f else 1f

    /**
     * An index outside the table, such as the hidden -2, gives an empty name.
     */
    fun getName(i: Int): String = names.getOrElse(i) { "" }

    /**
     * An unknown name keeps current.
     */
    fun indexForName(current: Int, name: String): Int = names.indexOf(name).takeIf { it != -1 } ?: current

    /**
     * mostlyCloudy shares the overcast frame, and any other condition hides the icon.
     */
    fun indexFor(weather: Weather): Int = when (weather.condition) {
        "fair" -> 0
        "partlyCloudy" -> 1
        "mostlyCloudy", "overcast" -> 2
        else -> getHiddenIndex()
    }
}
