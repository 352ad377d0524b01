package time

import java.util.Date
import java.util.TimeZone
import y7.Clock

/**
 * Days are fixed 86_400_000 ms blocks. floorMod and floorDiv keep times before 1970 in their own
 * day, so millisOfDay(-1) is 86_399_999.
 */
object DateUtils {
    fun currentTimeMs(): Long = Clock.now()

    fun getTimeMs(date: Date): Long = date.time

    /** Milliseconds since the start of the (UTC) day of ms. */
    fun millisOfDay(ms: Long): Long = Math.floorMod(ms, 86_400_000L)

    /** The start of the day of a local time (local times are UTC-based). */
    fun startOfDay(ms: Long): Long = ms - millisOfDay(ms)

    /** Hours since the start of the day, 0..24. */
    fun hourOfDay(ms: Long): Float = millisOfDay(ms) / 3_600_000f

    fun toMillis(ms: Long): Long = ms

    /**
     * The result is signed: 5_400_000 ms later gives 1.5, and an earlier a gives a negative value.
     */
    fun hoursBetween(a: Long, b: Long): Float = (a - b) / 3_600_000f

    /** Whole days from the day of b to the day of a. */
    fun daysBetween(a: Long, b: Long): Long = Math.floorDiv(startOfDay(a) - startOfDay(b), 86_400_000L)

    /**
     * The offset is taken at the instant, so daylight saving is included.
     */
    fun localNow(tz: TimeZone): Long = toLocal(Clock.now(), tz)

    /**
     * Fields are read in UTC because local times already hold the zone's offset. Reading them in
     * another zone would shift them again.
     */
    private fun utcCalendar(ms: Long) = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }

    /** 1 (Sunday) to 7. */
    fun dayOfWeek(ms: Long): Int = utcCalendar(ms).get(java.util.Calendar.DAY_OF_WEEK)

    fun dayOfMonth(ms: Long): Int = utcCalendar(ms).get(java.util.Calendar.DAY_OF_MONTH)

    /** Fires when the device's time zone changes. */
    val onTimeZoneChange = rs.core.event.Signal<Any?>()

    /**
     * Fires when the debug clock is changed by hand.
     */
    val onChange = rs.core.event.Signal<Any?>()

    /** A UTC instant as a wall-clock time in the zone, written as epoch milliseconds. */
    fun toLocal(ms: Long, tz: TimeZone): Long = ms + tz.getOffset(ms)

    /**
     * Compares two times, to the minute when byMinute is set.
     */
    fun compare(a: Long, b: Long, byMinute: Boolean): Int =
        if (byMinute) Math.floorDiv(a, 60_000L).compareTo(Math.floorDiv(b, 60_000L)) else a.compareTo(b)
}
