package time

import java.util.Date
import java.util.TimeZone
import rs.core.event.Signal
import y7.Clock

/**
 * The displayed moment: live (it follows the clock) or a local time the user picked. Local times
 * are wall-clock times in [timeZone] written as epoch milliseconds.
 */
class DayTimeState {
    val onChange = Signal<DayTimeState>()
    var timeZone: TimeZone = TimeZone.getDefault()
        set(value) {
            // An equal zone dispatches nothing, so listeners don't run again.
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }
    /**
     * -1 means live: see isLive().
     */
    private var localTimeMs = -1L

    fun isLive(): Boolean = localTimeMs == -1L

    fun goLive() {
        // Going live while already live dispatches nothing.
        if (isLive()) return
        localTimeMs = -1L
        onChange.dispatch(this)
    }

    fun setLocalTimeMs(ms: Long) {
        // Picking the same time again dispatches nothing.
        if (localTimeMs == ms) return
        localTimeMs = ms
        onChange.dispatch(this)
    }

    /**
     * While live, the value is read from the clock on each call, so two reads can differ.
     */
    fun getLocalTimeMs(): Long = if (isLive()) DateUtils.toLocal(Clock.now(), timeZone) else localTimeMs

    // The time bar's view of the moment, all local times: now (live), the displayed time (where its
    // cursor is), the start of the displayed day, and the track's start (the bar's 24 h run: the
    // live day). It is expanded (today's rest plus tomorrow) while the displayed time is past today.
    val now: Long
        get() = DateUtils.toLocal(Clock.now(), timeZone)
    val time: Long
        get() = getLocalTimeMs()
    val cursorTime: Long
        get() = time
    val dayStart: Long
        get() = DateUtils.startOfDay(time)
    /**
     * The track always starts on the live day, whatever time is picked.
     */
    val trackStart: Long
        get() = DateUtils.startOfDay(now)
    /**
     * For example, a picked time of tomorrow 00:00 local is expanded, and today 23:59 is not.
     */
    val isExpanded: Boolean
        get() = time >= DateUtils.startOfDay(now) + 86_400_000L

    fun moveTo(ms: Long) = setLocalTimeMs(ms)

    fun getLocalTime(): Long = getLocalTimeMs()

    fun setLocalTime(ms: Long) = setLocalTimeMs(ms)

    /** A whole-day state (a forecast day) stands at the middle of its day once committed. */
    private var wholeDay = false

    fun setWholeDay(value: Boolean) {
        wholeDay = value
    }

    /** Where the moment is: a location's latitude and longitude. */
    private var geoPosition: location.GeoPosition? = null

    fun setGeoPosition(value: location.GeoPosition?) {
        geoPosition = value
    }

    fun getTimestamp(): Long = getLocalTimeMs()

    /** The displayed time now (read again after a move, against an earlier getTimestamp()). */
    fun getCurrentTimestamp(): Long = getLocalTimeMs()

    fun getDisplayTime(): Long = getLocalTimeMs()

    /** The moment as a UTC instant, the form forecast intervals are written in. */
    fun getMillisOfDay(): Long = getTimeMs()

    /**
     * Resetting means going live: a picked time is dropped.
     */
    fun reset() = goLive()

    /**
     * Ends a move: moves apply at once; a whole-day state moves to the middle of its day.
     */
    fun commit() {
        // For example, a whole-day state picked at 03:15 moves to 12:00 that day. Live states and
        // other states are left as they are.
        if (wholeDay && !isLive()) setLocalTimeMs(DateUtils.startOfDay(localTimeMs) + 43_200_000L)
    }

    /**
     * The live time moved (a minute, a new day): listeners look again.
     */
    fun update() {
        // This dispatches even when nothing changed, so listeners read the clock again.
        onChange.dispatch(this)
    }

    /** The live moment as a local time. */
    fun getLiveDate(): Date = Date(DateUtils.toLocal(Clock.now(), timeZone))

    /** The displayed moment as a UTC instant. */
    fun getTimeMs(): Long = if (isLive()) Clock.now() else localTimeMs - timeZone.getOffset(localTimeMs - timeZone.rawOffset)
}
