package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * Base class for key events. Subclasses define the action code.
 */
abstract class KeyEvent(val keyCode: Int, val modifiers: Int, private val timestamp: Long) :
    Event("RsKeyEvent") {
        abstract fun getKeyAction(): Int

        /** How many times a held key has repeated (0 for the first press). */
        open fun getRepeatCount(): Int = 0

    companion object {
    }
}
