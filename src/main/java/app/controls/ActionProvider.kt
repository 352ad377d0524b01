package app.controls

import rs.lib.mp.pixi.KeyEvent

/**
 * Takes the key events that no stage listener consumed; true when it handled the event.
 */
interface ActionProvider {
    /**
     * Returning false leaves the event unhandled.
     */
    fun processEvent(e: KeyEvent): Boolean
}
