package weather

/**
 * A weather reading; NaN is "not provided".
 */
class WeatherValue(var value: Float = Float.NaN) {
    fun isProvided(): Boolean = !value.isNaN()

    /** Why there is no value: null when it is provided. */
    val error: String?
        get() = if (isProvided()) null else "not provided"
}

/**
 * The weather at one time: condition id ("fair", "partlyCloudy", "mostlyCloudy", "overcast",
 * ...), cloud cover 0..1, thunderstorm, temperature in °C, pressure in hPa, wind in m/s and
 * degrees.
 */
class Weather {
    /**
     * A fresh Weather is fair, cloudless and without thunder, with every reading NaN. readWeather
     * keeps the condition when none is given.
     */
    var condition = "fair"
    var cloudCover = 0f
    var thunderstorm = false
    val temperature = WeatherValue()
    val pressure = WeatherValue()
    val windSpeed = WeatherValue()
    val windDirection = WeatherValue()
    /**
     * Water reads this weather's temperature on each call, so it follows later changes.
     */
    val water = Water(this)
}

/**
 * One forecast interval, from start to end (UTC ms).
 */
class WeatherEntry(val start: Long, val end: Long, val weather: Weather) {
    /**
     * Set by the loader to the following interval. It stays null on the last.
     */
    var next: WeatherEntry? = null
}

class Forecast {
    val intervals = ArrayList<WeatherEntry>()

    fun getFirstInterval(): WeatherEntry? = intervals.firstOrNull()

    /** The location's time zone: forecast days start at the local start of the first interval's day. */
    var timeZone: java.util.TimeZone = java.util.TimeZone.getDefault()

    /**
     * The local start of the first interval's day. It is 0 with no intervals.
     */
    fun getStartTime(): Long = getFirstInterval()?.let { time.DateUtils.startOfDay(time.DateUtils.toLocal(it.start, timeZone)) } ?: 0L

    /** The local days the forecast covers. */
    fun getDayCount(): Int {
        val last = intervals.lastOrNull() ?: return 0
        // end is exclusive, so end - 1 keeps an interval ending at local midnight off the next
        // day. Intervals within one local day give 1.
        return time.DateUtils.daysBetween(time.DateUtils.toLocal(last.end - 1, timeZone), getStartTime()).toInt() + 1
    }

    /**
     * The start is inclusive and the end exclusive. The first match wins, and a moment outside all
     * intervals gives null.
     */
    fun findEntry(ms: Long): WeatherEntry? = intervals.firstOrNull { ms >= it.start && ms < it.end }
}

class WeatherLink(val url: String?)

/**
 * A location's weather: the current reading and the forecast.
 */
class WeatherState {
    var current = Weather()
    val forecast = Forecast()
    var hasData = false

    /** The provider the weather comes from, and the link to its page. */
    var providerId: String? = null
    var link: WeatherLink? = null

    /** When the weather was loaded (ms), 0 never. */
    var loadTime = 0L

    /** The weather at a moment: the forecast interval covering it, else the current reading. */
    fun weatherAt(ms: Long): Weather = forecast.findEntry(ms)?.weather ?: current
}

/**
 * The sea under the weather. Its level is the air temperature's margin over the freezing point of
 * sea water (-2 C): below 0 the water is iced, NaN when the temperature is unknown.
 */
class Water(private val weather: Weather) {
    /**
     * -5 °C gives -3 (iced), 1 °C gives 3, and NaN stays NaN.
     */
    fun getLevel(): Float = weather.temperature.value + 2f
}
