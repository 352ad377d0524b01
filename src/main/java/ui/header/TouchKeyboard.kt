package ui.header

import app.controls.PressTarget
import rs.core.event.Signal

/**
 * The soft keyboard over the screen, as a press target: its top is the press y. The screen takes
 * no text, so it never opens and the y stays -1.
 */
class TouchKeyboard : PressTarget {
    /**
     * Nothing here dispatches this signal.
     */
    override val signal = Signal<Any?>()

    override fun getPressY(): Float = -1f
}
