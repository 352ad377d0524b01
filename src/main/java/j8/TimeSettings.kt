package j8

import java.time.Instant
import java.time.format.DateTimeFormatter
import yo.lib.mp.model.YoModel

/**
 * How times are written: 24-hour "HH:mm", in the home location's time zone.
 */
class TimeSettings private constructor() {
    /**
     * The time of ms (UTC) as text, with seconds if asked, in the location's zone when local is
     * set (else UTC); null for a negative time.
     */
    fun format(ms: Long, seconds: Boolean, local: Boolean): String? {
        // Negative times yield null rather than a text before the epoch.
        if (ms < 0) return null
        // The zone's rules apply at ms itself, so daylight saving is taken into account.
        val zone = if (local) YoModel.locationManager.location.getTimeZone().toZoneId() else java.time.ZoneOffset.UTC
        return Instant.ofEpochMilli(ms).atZone(zone).format(DateTimeFormatter.ofPattern(if (seconds) "HH:mm:ss" else "HH:mm"))
    }

    companion object {
        private val instance = TimeSettings()

        fun current(): TimeSettings = instance
    }
}
