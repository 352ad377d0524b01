/*
 * Darkens one display object at a time with a multiply color while it is pressed, and forwards
 * every motion event to a listener. Attach replaces any earlier object, and reset undoes the tint
 * and the subscription.
 */
package ui

import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
 * Tints an interactive display object while it is pressed, and passes its pointer events on.
 */
class ColorTween {
    interface Listener {
        fun onTweenEvent(e: RsEvent)
    }

    private var dob: DisplayObject? = null
    private var listener: Listener? = null
    private val motionListener = EventListener<Any?> { value ->
        val e = value as? RsEvent ?: return@EventListener
        val ob = dob ?: return@EventListener
        if (e.isPress) ob.multColor = PRESSED_COLOR else if (e.isRelease) ob.multColor = 0xFFFFFF
        // Every event reaches the listener, not only press and release.
        listener?.onTweenEvent(e)
    }

    fun attach(ob: DisplayObject, listener: Listener) {
        reset()
        dob = ob
        this.listener = listener
        ob.getOnMotion().add(motionListener)
    }

    fun reset() {
        // Before the first attach there is nothing to undo.
        val ob = dob ?: return
        ob.getOnMotion().remove(motionListener)
        ob.multColor = 0xFFFFFF
        dob = null
        listener = null
    }

    private companion object {
        const val PRESSED_COLOR = 0xC0C0C0
    }
}
