/*
 * Turns a view's motion events into taps. A press arms the detector; a drag reported with a
 * double-click, or any other event, disarms it. A release calls onTap only if the detector was
 * armed and the view is hit. Every event is marked consumed, and bind first drops any earlier
 * binding.
 */
package input

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
 * A tap detector on a view: a press then a release over it, with no drag between, is a tap.
 */
class ViewBinder {
    interface Listener {
        fun onTap(event: RsEvent)
    }

    private var view: DisplayObject? = null
    private var listener: Listener? = null
    private var pressed = false

    private val motionListener: (Any?) -> Unit = { e ->
        val event = e as RsEvent
        when {
            event.isPress -> pressed = true
            event.isDoubleClick -> if (event.isHorizontalDrag || event.isVerticalDrag) pressed = false
            event.isRelease -> {
                if (pressed && view?.isHit == true) listener?.onTap(event)
                pressed = false
            }
            else -> pressed = false
        }
        event.consumed = true
    }

    fun bind(view: DisplayObject, listener: Listener) {
        dispose()
        this.view = view
        this.listener = listener
        view.getOnMotion().add(motionListener)
    }

    fun dispose() {
        view?.getOnMotion()?.remove(motionListener)
        view = null
        listener = null
    }
}
