package ui.header

import app.controls.ColorScheme
import app.geometry.LandscapeTouchController
import rs.core.event.Signal

/**
 * The screen UI's controls: collapsing it, and the landscape's time swipe.
 */
class ScreenUi(private val container: StageContainer) {
    private val swipeController = TimeSwipeState(container.landscapeNest.getTouchController())

    fun getSwipeController(): TimeSwipeState = swipeController

    /**
     * View mode 2 is collapsed.
     */
    fun collapse() = container.setViewMode(2)

    fun colorScheme(): ColorScheme = container.requireStage().colorScheme
}

/**
 * Whether the landscape is being dragged through time: state 1 while a drag lasts, else 0.
 * onChange fires when it changes.
 */
class TimeSwipeState(touchController: LandscapeTouchController) {
    val onChange = Signal<Any?>()
    private var state = 0

    init {
        // Each drag start sets 1 and each drag stop sets 0.
        touchController.dragStartEvent.add { _: Any? -> setState(1) }
        touchController.dragStopEvent.add { _: Any? -> setState(0) }
    }

    fun getState(): Int = state

    private fun setState(value: Int) {
        // Repeated starts or stops dispatch only once.
        if (state == value) return
        state = value
        onChange.dispatch(this)
    }
}
