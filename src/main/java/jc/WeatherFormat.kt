package jc

import kotlin.math.roundToInt
import qg.WeatherInfo

/**
 * Pressure is rounded to whole hPa: 1012.6 gives "1013 hPa".
 */
object WeatherFormat {
    /**
     * The pressure as text, "1012 hPa".
     */
    fun describe(weather: WeatherInfo): String = "${weather.pressure.value.roundToInt()} hPa"

    /**
     * The pressure's trend in hPa per hour: its change to the next forecast interval, NaN when
     * unknown.
     */
    fun trendValue(weather: WeatherInfo): Float = weather.pressureTrend()
}
