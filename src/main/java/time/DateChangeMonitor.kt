package time

import rs.core.event.Signal
import timer.Timer

/**
 * Watches the live local date of a moment: onDateChange fires (with the moment) once a minute
 * after local midnight has passed.
 */
class DateChangeMonitor(private val state: DayTimeState) {
    val onDateChange = Signal<Any?>()
    /**
     * The day is taken at creation, so the first tick fires only after a real date change.
     */
    private var day = DateUtils.startOfDay(state.now)
    /**
     * It checks once a minute, so the signal can lag midnight by up to a minute.
     */
    private val timer = Timer(60_000L)
    private val tick: (Timer) -> Unit = {
        val d = DateUtils.startOfDay(state.now)
        if (d != day) {
            day = d
            onDateChange.dispatch(state)
        }
    }

    init {
        timer.onTick.add(tick)
        timer.start()
    }

    /**
     * After dispose, onDateChange never fires again.
     */
    fun dispose() {
        timer.stop()
        timer.onTick.remove(tick)
    }
}
