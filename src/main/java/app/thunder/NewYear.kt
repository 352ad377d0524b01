package app.thunder

import java.time.LocalDate
import rs.core.event.Signal

/**
 * The New Year season of the landscape context: active from December 15 to January 15 of the
 * displayed local date. onChange fires when it starts or ends.
 */
class NewYear {
    val onChange = Signal<Any?>()
    private var active = false

    fun isActive(): Boolean = active

    /**
     * Active from Dec 15 to Dec 31 and from Jan 1 to Jan 15, both ends included, so Dec 14 and Jan
     * 16 are off.
     */
    fun update(date: LocalDate) {
        val value = if (date.monthValue == 12) date.dayOfMonth >= 15 else date.monthValue == 1 && date.dayOfMonth <= 15
        // Only a change dispatches, so calling this again with a day in the same season stays
        // silent.
        if (active == value) return
        active = value
        onChange.dispatch(null)
    }
}
