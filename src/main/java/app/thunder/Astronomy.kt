package app.thunder

import java.time.Instant
import java.time.ZoneId
import org.shredzone.commons.suncalc.MoonIllumination
import org.shredzone.commons.suncalc.MoonPosition
import org.shredzone.commons.suncalc.SunPosition
import org.shredzone.commons.suncalc.SunTimes

class Horizon(val altitude: Double, val azimuth: Double)

/**
 * A sky body seen from the location: altitude and azimuth in degrees.
 */
class CelestialBody {
    var horizon = Horizon(0.0, 0.0)
        internal set

    fun position(): CelestialBody = this
}

/**
 * The moon: phase 0..1 through its cycle (0 new, 0.5 full), azimuth and altitude in degrees.
 */
class MoonState(val phase: Double, val azimuth: Double, val altitude: Double)

/**
 * The day's sunrise and sunset (UTC ms); 0 when the sun does not rise or set that day.
 */
class SunTimesInfo(val sunrise: Long, val sunset: Long)

/**
 * Sun and moon for a place and a moment, from commons-suncalc.
 */
class Astronomy {
    val sun = CelestialBody()
    private var moon = MoonState(0.0, 0.0, 0.0)
    var sunTimes = SunTimesInfo(0L, 0L)
        private set

    private var mirrored = false

    fun moonPosition(): MoonState = moon

    /**
     * The sky is seen mirrored (south of the equator the sun goes by the north).
     */
    fun isMirrored(): Boolean = mirrored

    fun update(latitude: Double, longitude: Double, timeMs: Long, zone: ZoneId) {
        val time = Instant.ofEpochMilli(timeMs).atZone(zone)
        val sp = SunPosition.compute().at(latitude, longitude).on(time).execute()
        sun.horizon = Horizon(sp.altitude, sp.azimuth)
        val mp = MoonPosition.compute().at(latitude, longitude).on(time).execute()
        val mi = MoonIllumination.compute().at(latitude, longitude).on(time).execute()
        // suncalc's phase angle runs -180 (new) .. 0 (full) .. 180 (new)
        moon = MoonState((mi.phase + 180.0) / 360.0, mp.azimuth, mp.altitude)
        // Searches only the local day from midnight; a missing rise or set becomes 0.
        val st = SunTimes.compute().at(latitude, longitude).on(time.toLocalDate().atStartOfDay(zone)).oneDay().execute()
        sunTimes = SunTimesInfo(st.rise?.toInstant()?.toEpochMilli() ?: 0L, st.set?.toInstant()?.toEpochMilli() ?: 0L)
        // Latitude 0 is not mirrored.
        mirrored = latitude < 0
    }
}

class SunState(astronomy: Astronomy) {
    /**
     * The same CelestialBody as the astronomy's, so it sees every update.
     */
    val sun = astronomy.sun
}

/**
 * The season at the location's local date: "winter", "spring", "summer" or "autumn" by month,
 * half a year apart in the southern hemisphere.
 */
class SeasonState {
    var seasonId = "summer"
        private set

    internal fun update(month: Int, latitude: Double): Boolean {
        // Shifts by six months: January (1) becomes 7 (summer), July becomes 1, and June becomes
        // 12 (winter).
        val m = if (latitude < 0) (month + 5) % 12 + 1 else month
        val id = when (m) {
            12, 1, 2 -> "winter"
            3, 4, 5 -> "spring"
            6, 7, 8 -> "summer"
            else -> "autumn"
        }
        // True only when the season changes. It starts as "summer", so a first summer update
        // returns false.
        if (id == seasonId) return false
        seasonId = id
        return true
    }
}
