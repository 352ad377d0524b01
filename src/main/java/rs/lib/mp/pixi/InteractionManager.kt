/*
 * Routes pointer events from the stage to display objects. The hit test walks the display tree
 * from the top-drawn object down. handleEvent picks a target and captures it on event types 0 and
 * 5, so later events go to that target until type 1 ends the capture. dispatchEvent tracks
 * dragging against the press point, notifies eventDispatcher listeners, then calls motion on
 * interactive objects from the target up through its parents until one stops propagation.
 * capturedTarget, downPoint and the drag flags persist between calls, so events must arrive in
 * their real order.
 */
package rs.lib.mp.pixi

import device.DeviceInfo
import kotlin.math.abs
import rs.core.event.EventDispatcher

open class InteractionManager(private val stage: MpStage) {

    val eventDispatcher = EventDispatcher()

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return hitTestRecursive(stage, x, y, false)
    }

    /**
     * Children are tried last to first, so the child drawn on top wins. An object that is
     * invisible, disabled or at near-zero alpha never hits, and neither do its children. A
     * non-interactive RegionImage still counts as a hit when it has an interactive ancestor other
     * than the stage.
     */
    private fun hitTestRecursive(target: DisplayObject, gx: Float, gy: Float, gotAncestorInteractive: Boolean): DisplayObject? {
        if (!target.isVisible || !target.isEnabled || target.alpha < 0.00000001f) return null


        // A clipped container only lets its children be hit inside its own area
        if (target is DisplayObjectContainer && (target.clipRect == null || target.worldClipRect.contains(gx, gy))) {
            val children = target.children
            for (i in children.size - 1 downTo 0) {
                val child = target.getChildAt(i)
                // The stage itself never counts as an interactive ancestor.
                val hitTarget = hitTestRecursive(child, gx, gy, target.isInteractive && target !== stage || gotAncestorInteractive)
                if (hitTarget != null) return hitTarget
            }
        }


        if (!target.isInteractive) {
            if (!gotAncestorInteractive || target !is RegionImage) {
                return null
            }
        }

        if (!target.wantHitTest()) return null

        if (!target.globalHitTest(gx, gy)) {
            return null
        }

        return target
    }

    private var capturedTarget: DisplayObject? = null

    private var downPoint: Point? = null

    private var draggingX = false
    private var draggingY = false

    fun handleEvent(rsEvent: RsEvent, time: Long) {
        val type = rsEvent.type

        val hitTarget = findInteractiveTarget(rsEvent.x, rsEvent.y)
        // Types 0 and 5 start a new capture, the others go to the captured target
        if (type != 0 && type != 5) {
            // If the captured object has left the stage, the stage receives the events instead.
            if (capturedTarget != null && !capturedTarget!!.isOnStage) capturedTarget = stage

            if (capturedTarget != null) {
                val target = capturedTarget!!
                rsEvent.target = target
                dispatchEvent(target, rsEvent)
                // Only type 1 releases the capture; types 3 and 6 keep it.
                if (type == 1 || type == 3 || type == 6) {
                    if (type == 1)
                        capturedTarget = null
                }
                return
            }
        }


        if (type == 0 || type == 5) {
            capturedTarget = hitTarget
            hitTarget.isHit = true
        }


        val target = capturedTarget
        // Here target is null only for a non-starting event with no capture. Such an event is
        // dropped over an interactive object and reaches the stage only over empty space.
        if (target == null && hitTarget !== stage) return


        dispatchEvent(target ?: hitTarget, rsEvent)
    }

    /**
     * Climbs from the hit object to its nearest interactive ancestor, falling back to the stage.
     */
    private fun findInteractiveTarget(x: Float, y: Float): DisplayObject {
        var target = hitTest(x, y)
        while (target != null && !target.isInteractive) target = target.parent
        if (target == null) target = stage
        return target
    }

    private fun dispatchEvent(dispatchTarget: DisplayObject, e: RsEvent) {

        // A press records the down point and resets both drag flags.
        if (e.isPress) {
            val point = Point(e.x, e.y)
            downPoint = point
            e.nativeTarget = point
            draggingX = false
            draggingY = false
        } else {
            if (downPoint != null) {
                val dx = e.x - downPoint!!.coords()[0]
                val dy = e.y - downPoint!!.coords()[1]
                // The flags latch until the next press. With a slop of 8, a press at x=100 and a
                // move to x=110 gives dx=10, which sets draggingX, and it stays set even if the
                // pointer comes back.
                if (abs(dx) > DeviceInfo.getTouchSlop()) draggingX = true
                e.isHorizontalDrag = draggingX
                if (abs(dy) > DeviceInfo.getTouchSlop()) draggingY = true
                e.isVerticalDrag = draggingY
            }
        }

        e.target = dispatchTarget
        eventDispatcher.dispatch(e)

        var target: DisplayObject? = dispatchTarget
        while (target != null) {

            if (target.isInteractive) {
                // propagate is reset before each handler, so the walk stops unless the handler
                // sets it back to true.
                e.propagate = false
                e.target = target

                val hit = target.globalHitTest(e.x, e.y)
                // isHit tells the handler whether the pointer is still over this object, for
                // example after a finger slides off a button.
                target.isHit = hit
                target.motion(e)

                // Handlers set propagate to pass the event on to the parent
                if (!e.propagate) break
            }
            target = target.parent
        }

        // Clearing the down point stops later moves without a press from computing drag distances.
        if (e.isRelease) downPoint = null

    }


}
