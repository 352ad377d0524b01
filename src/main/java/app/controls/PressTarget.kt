package app.controls

import rs.core.event.Signal

/**
 * Something pressed at a y position (a touch keyboard, for instance); signal fires when that
 * position changes.
 */
interface PressTarget {
    /**
     * Listeners read getPressY() for the new position; -1 means released.
     */
    val signal: Signal<Any?>

    /**
     * The global y of the press, or -1 when nothing is pressed.
     */
    fun getPressY(): Float
}
