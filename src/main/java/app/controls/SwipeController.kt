package app.controls

import kotlin.math.abs
import kotlin.math.floor
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.RsEvent

/**
 * A paging scroller over a row of equal items (the forecast tiles): a horizontal drag on the
 * attached control scrolls the row (scrollX, 0 or less, kept within the row with clamp); on
 * release with paging it moves a page (the visible items less one) in the drag's direction.
 * The item under the finger is told it was dragged, so it drops its press.
 */
class SwipeController {
    val onScroll = Signal<Any?>()
    val onStateChange = Signal<Any?>()
    var clamp = false
    var paging = false
    var visibleItemCount = 1
    private var horizontal = true
    private var margin = 0f
    private var itemCount = 0
    private var itemWidth = 0f
    private var offset = 0f
    private var viewportWidth = 0f
    private var scrollX = 0f
    private var control: DisplayObject? = null
    private var stage: MpStage? = null
    /**
     * NaN means no press landed on the control; moves are ignored until one does.
     */
    private var downX = Float.NaN
    private var startScroll = 0f
    private var swiping = false

    private val pointerListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onPointer(value as RsEvent)
        }
    }

    fun setHorizontal(value: Boolean) {
        horizontal = value
    }

    /** Moves snap to pages: there is no inertia to turn on or off. */
    fun setInertia(value: Boolean) {
    }

    fun setMargin(value: Int) {
        margin = value.toFloat()
    }

    fun setItemCount(value: Int) {
        itemCount = value
    }

    fun setItemWidth(value: Float) {
        itemWidth = value
    }

    /** The part of the viewport's end that a peeking item takes. */
    fun setOffset(value: Float) {
        offset = value
    }

    fun setViewportWidth(value: Float) {
        viewportWidth = value
    }

    fun getScrollX(): Float = scrollX

    fun isSwiping(): Boolean = swiping

    fun attach(control: UiControl) {
        this.control = control
        // Listens to every pointer event on the stage; isOver keeps only the presses on the
        // control.
        stage = control.requireStage().also { it.interactionManager.eventDispatcher.add(pointerListener) }
    }

    fun detach() {
        stage?.interactionManager?.eventDispatcher?.remove(pointerListener)
        stage = null
        control = null
    }

    fun dispose() = detach()

    fun cancel() {
        downX = Float.NaN
        if (!swiping) return
        swiping = false
        onStateChange.dispatch(null)
    }

    /** -1 when the item is (partly) before the view, 1 when past its end, else 0. */
    fun getPageDirection(index: Float): Float {
        val x = index * itemWidth + scrollX
        // The 0.5 px allows for rounding. For example, with item width 100, viewport 350, offset
        // 50 and scroll 0, item 2 (200..300) is in view and item 3 (300..400) gives 1.
        return if (x < 0f) -1f else if (x + itemWidth > viewportWidth - offset + 0.5f) 1f else 0f
    }

    /** Scrolls the least that brings the item wholly into view. */
    fun scrollToIndex(index: Int) {
        val d = getPageDirection(index.toFloat())
        if (d < 0f) setScroll(-index * itemWidth)
        // Lines the item's end up with the viewport end less the offset. For example, index 3
        // gives 350 - 50 - 400 = -100.
        if (d > 0f) setScroll(viewportWidth - offset - (index + 1) * itemWidth)
    }

    /**
     * For example, 10 items of 100 in a viewport of 350 give -650. A row narrower than the
     * viewport gives 0.
     */
    private fun minScroll(): Float = minOf(0f, viewportWidth - itemCount * itemWidth)

    private fun setScroll(value: Float, overscroll: Float = 0f) {
        // Overscroll lets a drag go up to margin past either end. The release calls without it, so
        // a clamped row snaps back.
        val v = if (clamp) value.coerceIn(minScroll() - overscroll, overscroll) else value
        // An unchanged value dispatches nothing.
        if (v == scrollX) return
        scrollX = v
        onScroll.dispatch(null)
    }

    private fun isOver(target: DisplayObject): Boolean {
        var o: DisplayObject? = target
        // True when the target is the control itself or one of its descendants.
        while (o != null && o !== control) o = o.parent
        return o != null
    }

    private fun onPointer(e: RsEvent) {
        if (e.isPress) {
            if (isOver(e.target)) {
                downX = e.x
                startScroll = scrollX
            }
            return
        }
        // Moves and releases without a tracked press are ignored.
        if (downX.isNaN()) return
        val dx = e.x - downX
        // A swipe starts only on a horizontal drag that is not yet the release. dragged() makes
        // the item drop its press.
        if (!swiping && horizontal && e.isHorizontalDrag && !e.isRelease) {
            swiping = true
            e.target.dragged()
            onStateChange.dispatch(null)
        }
        if (swiping) {
            setScroll(startScroll + dx, margin)
            if (e.isRelease) {
                if (paging && itemWidth > 0f) {
                    // The first visible item at drag start, rounded to the nearest. For example,
                    // startScroll -250 with width 100 gives floor(3.0) = 3.
                    val first = floor(-startScroll / itemWidth + 0.5f)
                    // At least one item per page. With 4 visible, a leftward drag from item 3 goes
                    // to -(3 + 3) * 100 = -600.
                    val page = maxOf(1, visibleItemCount - 1) * if (dx < 0f) 1 else -1
                    setScroll(-(first + page) * itemWidth)
                } else {
                    // Set again without overscroll, so a clamped row comes back within its bounds.
                    setScroll(scrollX)
                }
            }
        }
        // Every release ends the gesture, whether it swiped or not.
        if (e.isRelease) cancel()
    }
}
