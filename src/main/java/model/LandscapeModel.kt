package model

import gc.MomentModel
import location.Location
import weather.Weather

/**
 * What a landscape shows: a location, its weather and the displayed moment.
 */
class LandscapeModel(val location: Location, val momentModel: MomentModel) {
    val clock = MomentClock()
    val weather = WeatherTransition()
    val weatherModel = this
    val pelsaLix = yo.lib.mp.model.landscape.pelsaLix.PelsaLix()
    val options = yo.core.options.Options

    /** The weather at the displayed moment. */
    val skyWeather: SkyWeather
        get() = SkyWeather(location.weather.weatherAt(momentModel.moment.getTimeMs()))

    inner class MomentClock {
        /** The displayed moment (UTC ms). */
        fun millis(): Long = momentModel.moment.getTimeMs()
    }

    class SkyWeather(val weather: Weather) {
        /**
         * Read once here; a later weather change needs a new SkyWeather.
         */
        val thunderstorm = Thunderstorm(weather.thunderstorm)
    }

    class Thunderstorm(private val active: Boolean) {
        fun isActive(): Boolean = active
    }

    class ConditionValue(private val id: String) {
        fun value(): String = id
    }

    /**
     * The condition at the displayed moment as a passage from the current forecast interval's
     * condition to the next one's: value() is how far the moment is through the interval, 0..1.
     */
    inner class Condition {
        private val entry
            get() = location.weather.forecast.findEntry(momentModel.moment.getTimeMs())
        val current: ConditionValue
            get() = ConditionValue(skyWeather.weather.condition)
        val next: ConditionValue
            get() = ConditionValue((entry?.next?.weather ?: skyWeather.weather).condition)

        fun value(): Float {
            val e = entry ?: return 0f
            // Interval 1000..2000 ms at moment 1250 gives 0.25; moments outside it clamp to 0 or
            // 1.
            return ((momentModel.moment.getTimeMs() - e.start).toFloat() / (e.end - e.start)).coerceIn(0f, 1f)
        }
    }

    inner class WeatherTransition {
        val condition = Condition()
    }
}
