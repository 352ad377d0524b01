/*
 * Tracks press and release per display object to report taps; dispose removes every listener
 * added.
 */
package ui.layout

import device.DeviceInfo
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
 * Tells a listener of taps on display objects: a press followed by a release that moved less than
 * the touch slop.
 */
class Tapper {
    interface Listener {
        fun onTap(e: RsEvent)
    }

    private val subscriptions = ArrayList<Pair<DisplayObject, EventListener<Any?>>>()

    fun add(dob: DisplayObject, listener: Listener) {
        // Each add has its own press point. NaN means no press is pending, so a release without a
        // press is ignored.
        var pressX = Float.NaN
        var pressY = Float.NaN
        val motion = EventListener<Any?> { value ->
            val e = value as RsEvent
            if (e.isPress) {
                pressX = e.x
                pressY = e.y
            } else if (e.isRelease && !pressX.isNaN()) {
                val slop = DeviceInfo.getTouchSlop()
                // Each axis is checked alone and inclusively: with slop 8, a move of (5, 8) is a
                // tap, while a move of (9, 0) is not.
                val tap = Math.abs(e.x - pressX) <= slop && Math.abs(e.y - pressY) <= slop
                pressX = Float.NaN
                if (tap) listener.onTap(e)
            }
        }
        dob.getOnMotion().add(motion)
        subscriptions.add(dob to motion)
    }

    fun dispose() {
        for ((dob, motion) in subscriptions) dob.getOnMotion().remove(motion)
        subscriptions.clear()
    }
}
