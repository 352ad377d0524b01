package weather

/**
 * -1 is unset, apart from SeasonFrames' hidden index -2.
 */
object WeatherUtils {
    /** No weather icon frame was picked. */
    fun isUnset(frameIndex: Int): Boolean = frameIndex == -1
}
