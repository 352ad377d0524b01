package location

import java.util.TimeZone
import rs.core.event.Signal
import weather.WeatherState

/**
 * origin defaults to a source with no id that is not external.
 */
class LocationInfo(val id: String, val name: String, val latitude: Double, val longitude: Double, val timeZone: TimeZone, val region: String? = null, val origin: LocationOrigin = LocationOrigin()) {
    /** The weather station the readings come from, if any. */
    var station: Station? = null
}

/**
 * Where a location's info comes from: the source's id and whether it is an external geocoder.
 */
class LocationOrigin(val sourceId: String? = null, val isExternal: Boolean = false)

class Station(val name: String)

/**
 * A place: what it is (info) and its weather. onChange fires when either is loaded.
 */
class Location {
    val onChange = Signal<Location>()
    /** What is loaded about the place; the place keeps its id while its info is unloaded. */
    var info: LocationInfo? = null
        set(value) {
            field = value
            // Setting null leaves id as it was; id is null only until info is first set.
            if (value != null) id = value.id
        }
    private var id: String? = null
    val weather = WeatherState()

    fun getId(): String? = id

    /**
     * The device's default zone until info is loaded.
     */
    fun getTimeZone(): TimeZone = info?.timeZone ?: TimeZone.getDefault()

    fun getGeoPosition(): GeoPosition? = info?.let { GeoPosition(it.latitude, it.longitude) }

    /**
     * A new TimeInfo on each call; it reads the zone when asked, so it follows later info.
     */
    fun getTimeInfo(): TimeInfo = TimeInfo(this)
}

class GeoPosition(val latitude: Double, val longitude: Double)

/**
 * The location's calendar: whether a local time falls on the location's today.
 */
class TimeInfo(private val location: Location) {
    fun isToday(localMs: Long): Boolean =
        time.DateUtils.startOfDay(localMs) == time.DateUtils.startOfDay(time.DateUtils.localNow(location.getTimeZone()))
}
