package control

import weather.SeasonFrames
import weather.Weather

/**
 * The landscape stage's controller (LandscapeStage.controller), created on first use and disposed
 * with the stage. It picks the weather icon frame for a weather.
 */
class Controller {
    fun selectFrame(weather: Weather, isNight: Boolean): Int = SeasonFrames.indexFor(weather)

    /**
     * Holds nothing, so disposing has nothing to release.
     */
    fun dispose() {
    }
}
