package interpolation

import weather.WeatherValue

/**
 * A temperature between two forecast readings: the start one, blended linearly toward the next
 * by a fraction. A next reading that is not provided leaves the start value.
 */
class TemperatureInterpolator {
    /**
     * NaN until setStart. Blending NaN stays NaN.
     */
    private var value = Float.NaN

    fun setStart(t: WeatherValue) {
        value = t.value
    }

    fun blend(t: WeatherValue, f: Float) {
        // 10 blended toward 20 at f 0.25 gives 12.5.
        if (t.isProvided()) value += (t.value - value) * f
    }

    fun value(): Float = value
}
