package gc

import time.DayTimeState

/**
 * The app's displayed moment and what changes it.
 */
class MomentModel {
    val moment = DayTimeState()
    /**
     * Read once from moment, which is a val, so it is always that moment's signal.
     */
    val onChange = moment.onChange
}

/**
 * Moves the displayed moment: to a local time (at once, no animation) or back to live.
 */
class MomentController(private val model: MomentModel) {
    val moment: DayTimeState
        get() = model.moment

    fun setInstantLocalTimeMs(ms: Long) {
        moment.setLocalTimeMs(ms)
    }

    fun goLive() {
        moment.goLive()
    }
}
