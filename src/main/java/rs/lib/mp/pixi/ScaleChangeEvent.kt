/*
 * Event "RsScaleChangeEvent" carries a scale factor, the pivot point, a count and the RsEvent that
 * caused it.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

class ScaleChangeEvent(
    val sourceEvent: RsEvent,
    val scaleX: Float,
    val pivotX: Float,
    val pivotY: Float,
    val count: Int
) : Event("RsScaleChangeEvent")
