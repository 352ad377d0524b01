package location

import java.util.TimeZone
import rs.core.event.Signal
import weather.WeatherState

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
    var info: LocationInfo? = null
    val weather = WeatherState()

    fun getId(): String? = info?.id

    fun getTimeZone(): TimeZone = info?.timeZone ?: TimeZone.getDefault()
}
