/*
 * Event "RsScrollEvent" carries the scroll deltas, a count and two RsEvents.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

class ScrollEvent(
    val sourceEvent: RsEvent,
    val motionEvent: RsEvent,
    val deltaX: Float,
    val deltaY: Float,
    val count: Int
) : Event("RsScrollEvent")
