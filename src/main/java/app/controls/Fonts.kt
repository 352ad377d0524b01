package app.controls

/**
 * The UI's font families.
 */
object Fonts {
    /**
     * The family the skin's text styles use, as Typeface.create takes it.
     */
    fun getDefaultFont(): String = "sans-serif"
}
