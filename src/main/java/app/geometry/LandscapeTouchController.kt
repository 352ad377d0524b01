/*
 * Turns stage touch input into landscape actions. A horizontal single-pointer drag shifts the
 * shown time, with inertia after release. Pan and scale gesture events pan and zoom the landscape
 * view. A tap timer fires tapEvent, or on a second quick tap tries to go live. start() must run
 * first because it creates the inertia helper and tap timer and subscribes every listener;
 * dispose() removes them. The down, move and up handlers share lastPoint, currentPoint, pointerId
 * and the drag flags. Gesture activity drives setRunning, and each change of it locks the
 * controller for ten seconds and snapshots the view transform that resetTransform animates back
 * to.
 */
package app.geometry

import android.view.MotionEvent
import d8.LayoutSettings
import report.ErrorReporter
import device.DeviceInfo
import time.DateUtils
import timer.Timer
import rs.lib.mp.pixi.Point
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.formatStackTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.ui.InertiaScrollHelper
import y7.Clock
import debug.DebugFlags
import yo.core.options.UsageOptions
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeTouchController(private val nest: Renderer) {
    private var unlockTimer: Timer? = null
    private var running = false

    // true - scroll is locked
    private var locked: Boolean = false
    /**
     * Set while a pan gesture is under way (see onPanListener). Together with moveEnabled it
     * decides `running`.
     */
    private var touchActive = false
    /**
     * Set between the first and second scale-change events of a zoom gesture.
     */
    private var moveEnabled = false

    private var hitObject: DisplayObject? = null
    private var disposed = false
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private lateinit var detouchTimer: Timer
    private var lastPoint: Point? = null
    private var currentPoint: Point? = null
    private var pointerId = 0
    private var initialized = true

    // true - the touch started outside of the nest and is ignored
    private var ignoreTouch = false
    /**
     * True when a down arrives while the tap timer is still running from the previous down, i.e. a
     * double tap. Moves are ignored while it is set, and the following up may go live.
     */
    private var detouchReady = false
    /**
     * When set, the next tap-timer tick is swallowed instead of firing tapEvent.
     */
    private var lockedByTimer = false
    private var singlePointer = false
    private var transformSnapshot: LandscapeTransform? = null
    private var blockScroll: Boolean = false
    private var stopRequested = false
    /**
     * Set when the vertical distance from the down point exceeds touch slop during a move.
     */
    private var pinchActive = false
    private var draggingNow = false
    private var pressed = false
    val dragStartEvent = Signal<Any>()
    val dragStopEvent = Signal<Any>()
    val dragMoveEvent = Signal<Any>()
    val dragDataEvent = Signal<RsEvent>()

    /**
     * Fired when the vertical drag ends
     */
    val pressEvent = Signal<Any>()

    /**
     * Fired when running status changes
     */
    val changeEvent = Signal<Any>()

    /**
     * Fired when user taps
     */
    val tapEvent = Signal<Event>()

    /**
     * Fired on a double tap, before going live; consuming the event cancels going live
     */
    val idleEvent = Signal<Event>()
    val stateEvent = Signal<Any>()


    /**
     * Limits one scale event to ±10%. For example, 1.3 becomes 1.1 and 0.5 becomes 0.9.
     */
    private fun clampScale(scale: Float): Float {
        var result = scale
        if (result < 0.9f) {
            result = 0.9f
        } else if (result > 1.1f) {
            result = 1.1f
        }
        return result
    }

    private fun finishPending() {
    }

    private fun panLandscape(dx: Float, dy: Float) {
        val landscapeView = checkNotNull(nest.landscape).requireLandscapeView()
        if (landscapeView.displayRoot == null) return
        landscapeView.panBy(dx, dy)
    }

    private fun zoomLandscape(scale: Float, pivotX: Float, pivotY: Float) {
        val landscapeView = checkNotNull(nest.landscape).requireLandscapeView()
        if (landscapeView.displayRoot == null) return
        // The factor is relative, so it multiplies the current zoom rather than replacing it.
        val newZoom = landscapeView.getZoom().times(scale)
        landscapeView.zoomTo(newZoom, pivotX, pivotY)
    }

    private fun tryGoLive() {
        if (ignoreTouch) return
        val event = Event()
        // Any idleEvent listener can consume the event to keep the moment from going live.
        idleEvent.dispatch(event)
        if (event.consumed) return
        nest.context.getMomentController().goLive()
    }

    private val onMotionListener = object : EventListener<RsEvent> {
        override fun onEvent(e: RsEvent) {
            if (disposed) return
            if (e.consumed) return
            // Reading the type can throw. The error is logged and the type becomes -1, which
            // matches no branch, so the event is dropped.
            val type = try {
                e.type
            } catch (ex: IllegalArgumentException) {
                ErrorReporter.putString("e", e.toString())
                ErrorReporter.logException(ex)
                -1
            }
            // Action codes as in Android's MotionEvent
            when (type) {
                MotionEvent.ACTION_DOWN -> onTouchDown(e)
                MotionEvent.ACTION_UP -> onTouchUp(e)
                MotionEvent.ACTION_MOVE -> onTouchMove(e)
                MotionEvent.ACTION_CANCEL -> resetTouch()
                MotionEvent.ACTION_POINTER_DOWN -> onTouchIgnored(e)
                MotionEvent.ACTION_POINTER_UP -> onTouchPointerUp(e)
            }
        }
    }

    private fun onTouchIgnored(e: RsEvent) {
    }

    private fun onTouchDown(e: RsEvent) {
        pressed = true
        ignoreTouch = false
        // This handler only runs for ACTION_DOWN, whose value is 0, so this reads pointer 0.
        val tapActionIndex = e.type
        val x = e.getPointerX(tapActionIndex)
        val y = e.getPointerY(tapActionIndex)
        pointerId = e.getPointerId(0)
        lastPoint = Point(x, y)
        currentPoint = lastPoint
        inertiaScrollHelper.stop()
        // A second down within the tap timeout marks a double tap. If a drag or vertical move is
        // still flagged, the next tap tick is swallowed instead.
        if (!detouchReady && !draggingNow && !pinchActive) {
            detouchReady = detouchTimer.isRunning
        } else {
            detouchReady = false
            lockedByTimer = true
        }
        inertiaScrollHelper.startTracking(e)
        if (detouchReady) {
            cancelInertia()
        }
        // Restarted on every down, so a tick comes one tap timeout after the latest press.
        detouchTimer.reset()
        detouchTimer.start()
        val hit = contextRoot.interactionManager.hitTest(x, y)
        hitObject = hit
        if (hit != null) {
            // A touch that hits an object outside the nest is ignored until the next down. A touch
            // that hits nothing is handled.
            if (!DisplayUtil.isInside(nest, hit)) {
                lastPoint = null
                ignoreTouch = true
                return
            }
        }
        // A fresh Point, so later in-place edits to lastPoint in handleDrag leave currentPoint
        // unchanged.
        lastPoint = Point(x, y)
    }

    fun cancelInertia() {
        inertiaScrollHelper.stop()
    }

    private fun resetTouch() {
        if (lastPoint != null) {
            // Ends any drag in progress, dispatching its stop events, before the state is cleared.
            clearDrag()
        }
        lastPoint = null
        pressed = false
        pinchActive = false
        draggingNow = false
        if (ignoreTouch) return
        inertiaScrollHelper.cancel()
    }

    private fun onTouchMove(e: RsEvent) {
        if (ignoreTouch) return
        if (detouchReady) return
        // Follows the tracked pointer by id, since indices shift when other pointers go down or
        // up. -1 means it is gone.
        val index = e.findPointerIndex(pointerId)
        if (index == -1) return
        if (index >= e.getPointerCount()) {
            ErrorReporter.putInt("index", index)
            ErrorReporter.putInt("pointerCount", e.getPointerCount())
            ErrorReporter.putInt("activePointerId", pointerId)
            ErrorReporter.logException(IllegalStateException("unexpected pointer index"))
            return
        }
        var x = 0f
        var y = 0f
        try {
            x = e.getPointerX(index)
            y = e.getPointerY(index)
        } catch (t: Exception) {
            // Debug builds fail loudly; otherwise the move is dropped.
            if (DebugFlags.isDebug) {
                throw RuntimeException(
                    """
    2, unexpected pointer index, index=$index, pointerCount=${e.getPointerCount()}, e2...
    ${formatStackTrace(t)}
    """.trimIndent()
                )
            }
            return
        }
        // Drags only proceed with exactly one pointer whose id is 0.
        singlePointer = if (e.getPointerCount() == 1 && e.getPointerId(0) == 0) true else false
        if (singlePointer) {
            handleDrag(e, x, y)
        }
        // Updated after handleDrag, so the locked pan below measures from the previous move's
        // position.
        currentPoint = Point(x, y)
    }

    private fun handleDrag(e: RsEvent, x: Float, y: Float) {
        var dx = 0f
        var dy = 0f
        val lastPoint = lastPoint
        var dragged = false
        var dragStarted = false
        if (lastPoint != null) {
            // lastPoint's x is advanced on each scrolled move but its y is not, so dx is per move
            // and dy is the total since the down. For example, down at (100,200) then a move to
            // (110,205) gives dx=10 and dy=5.
            dx = x - lastPoint.getCoords()[0]
            dy = y - lastPoint.getCoords()[1]
            // While blockScroll or locked is set and a drag is under way, the landscape is panned
            // by the delta from currentPoint instead of shifting time.
            if ((blockScroll || locked) && isDragging()) {
                setDragging(true)
                val currentPoint = checkNotNull(currentPoint)
                panLandscape(x - currentPoint.getCoords()[0], y - currentPoint.getCoords()[1])
                return
            }
            // Classifies once: if neither flag is set, the next move tries again with a larger dy.
            if (!blockScroll && !draggingNow && !pinchActive) {
                draggingNow = e.isHorizontalMove()
                pinchActive = dy > DeviceInfo.getTouchSlop()
                dragStarted = draggingNow
                dragged = pinchActive
            }
            if (dragStarted || dragged) {
                // Once a gesture is classified, the pending tap tick must not fire tapEvent.
                detouchTimer.stop()
            }
            // While locked, time is not shifted, and the start and move signals below are not
            // dispatched.
            if (locked) return
            if (draggingNow) {
                // Advances the reference x so the next dx is relative to this move.
                lastPoint.getCoords()[0] = x
                scrollBy(dx)
                inertiaScrollHelper.track(e)
            }
        }
        val pinch: Boolean = pinchActive
        // Signals go out after the state above is updated. dragDataEvent repeats on every move
        // while pinchActive is set.
        if (lastPoint == null) return
        if (dragStarted) {
            dragStartEvent.dispatch(null)
        }
        if (dragged) {
            dragMoveEvent.dispatch(null)
        }
        if (pinch) {
            dragDataEvent.dispatch(e)
        }
    }

    private fun scrollBy(dx: Float) {
        if (ignoreTouch) return
        // In right-to-left layouts the same finger direction moves time the other way.
        shiftTime(if (LayoutSettings.isRtl) -dx else dx)
        contextRoot.threadController.getFrameLoop().requestFrame()
    }

    private fun shiftTime(dx: Float) {
        val momentController = nest.context.getMomentController()
        val moment = momentController.moment
        // a drag over the whole screen width shifts the time by 5 hours
        val shiftMs = (dx / DeviceInfo.getScreenWidth() * (5 * 3600 * 1000f).toLong()).toLong()
        val localTime = moment.getLocalTimeMs() + shiftMs
        // Only a shift more than two hours ahead of the live date calls saveTime, posted to the
        // clock thread.
        if (localTime - DateUtils.getTimeMs(
                moment.getLiveDate()
            ) > 2 * 3600 * 1000
        ) Clock.getThreadController().post { saveTime() }
        momentController.setInstantLocalTimeMs(localTime)
    }

    private fun saveTime() {
        val now = DateUtils.currentTimeMs()
        // Records a shift timestamp at most once per 24 hours.
        if (now - UsageOptions.getLastTimeShiftMs() > 24 * 3600 * 1000L) {
            UsageOptions.setLastTimeShiftMs(now)
        }
    }

    private fun onTouchPointerUp(e: RsEvent) {
        if (ignoreTouch) return
        val pointerIndex = e.getActionIndex()
        val lastPoint = lastPoint ?: return
        val removed = e.getPointerId(pointerIndex)
        // If the tracked pointer lifted, tracking moves to another pointer: index 1 if the lifted
        // one was 0, otherwise 0. lastPoint jumps to that pointer's position so the next delta
        // does not leap.
        if (pointerId == removed) {
            if (e.getPointerCount() != 0) {
                val newIndex = if (pointerIndex == 0) 1 else 0
                var x = e.getPointerX(newIndex)
                lastPoint.getCoords()[0] = x
                x = e.getPointerY(newIndex)
                lastPoint.getCoords()[1] = x
                pointerId = e.getPointerId(newIndex)
            }
        }
    }

    private fun onTouchUp(e: RsEvent) {
        val dragStarted: Boolean
        val pinchFinished: Boolean
        if (ignoreTouch) return
        inertiaScrollHelper.stopTracking()
        // An up during a pan marks the event handled and ends the pan, which may change `running`.
        if (touchActive) {
            e.isHandled = true
            setDragging(false)
        }
        pressed = false
        if (moveEnabled) {
            e.isHandled = true
        }
        lastPoint = null
        dragStarted = draggingNow
        if (dragStarted) {
            // Inertia after a horizontal drag keeps scrolling through onScrollListener.
            inertiaScrollHelper.fling()
            draggingNow = false
        }
        pinchFinished = pinchActive
        if (pinchFinished) {
            pinchActive = false
        }
        // For a double tap still inside the timeout, the tap tick is cancelled and going live is
        // tried instead.
        if (detouchReady) {
            val dt = detouchTimer.isRunning
            if (dt) {
                detouchTimer.stop()
                tryGoLive()
            }
            detouchReady = false
        }
        this.lastPoint = null
        if (dragStarted) {
            dragStopEvent.dispatch(null)
        }
        if (pinchFinished) {
            pinchActive = false
            pressEvent.dispatch(null)
        }
    }

    /**
     * Inertia deltas take the same scrollBy path as finger moves, including the right-to-left
     * flip.
     */
    private val onScrollListener = object : EventListener<InertiaScrollHelper.DeltaEvent> {
        override fun onEvent(e: InertiaScrollHelper.DeltaEvent) {
            scrollBy(e.getDelta())
        }
    }

    fun isDragging(): Boolean {
        return draggingNow || pinchActive
    }

    private fun setDragging(b: Boolean) {
        // Both this and setMoving feed updateMoving, so `running` is true while either a pan or a
        // zoom is active.
        if (touchActive == b) return
        touchActive = b
        updateMoving()
    }

    private fun setMoving(b: Boolean) {
        if (moveEnabled == b) return
        moveEnabled = b
        updateMoving()
    }

    private fun updateMoving() {
        setRunning(touchActive || moveEnabled)
    }

    private val onPanListener = object : EventListener<ScrollEvent> {
        override fun onEvent(e: ScrollEvent) {
            // Only gestures targeted at the stage count.
            if (e.sourceEvent.target != contextRoot) return
            if (disposed) return
            // A count of 2 ends the pan.
            if (e.count == 2) {
                setDragging(false)
                return
            }
            // A pan turns on touchActive when it uses several pointers or when scrolling is
            // blocked or locked.
            if ((e.motionEvent.getPointerCount() > 1 || isScrollBlocked() || isLocked()) && !touchActive) {
                setDragging(true)
            }
            if (!touchActive) return
            if (isPinching()) return
            if (draggingNow) return
            if (lastPoint != null) clearDrag()
            // Scroll deltas are negated before panning the view.
            val dx = -e.deltaX
            val dy = -e.deltaY
            panLandscape(dx, dy)
        }
    }

    private fun clearDrag() {
        lastPoint = null
        pressed = false
        dragStopEvent.dispatch(null)
        // Ends a vertical move with pressEvent and a horizontal drag with a stop signal, so
        // listeners see each gesture end.
        if (pinchActive) {
            pinchActive = false
            pressEvent.dispatch(null)
        }
        if (draggingNow) {
            draggingNow = false
            dragStopEvent.dispatch(null)
        }
    }

    private val onZoomListener = object : EventListener<ScaleChangeEvent> {
        override fun onEvent(e: ScaleChangeEvent) {
            if (disposed) return
            if (e.sourceEvent.target != contextRoot) return
            // Count 1 starts a zoom and count 2 ends it; other counts leave moveEnabled as it is.
            when (e.count) {
                1 -> setMoving(true)
                2 -> setMoving(false)
            }
            if (isPinching()) return
            // Zooming is skipped while a drag or vertical move owns the gesture.
            if (draggingNow) return
            if (lastPoint != null) clearDrag()
            val scale = clampScale(e.scaleX)
            zoomLandscape(scale, e.pivotX, e.pivotY)
        }
    }

    fun start() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.getOnScroll().add(onScrollListener)
        // Runs on the tap timeout; its tick handler decides between tapEvent and swallowing the
        // tick.
        detouchTimer = Timer(DeviceInfo.getTapTimeout(), 1)
        detouchTimer.onTick.add(onDetouchListener)
        (contextRoot.interactionManager.eventDispatcher as Signal<RsEvent>).add(onMotionListener)
        contextRoot.scrollEvents.add(onPanListener)
        contextRoot.scaleChangeEvents.add(onZoomListener)
        Clock.getThreadController().runAsap { markStop() }
    }

    fun dispose() {
        disposed = true
        // Calling this before start() throws, because the lateinit fields are not yet set.
        inertiaScrollHelper.getOnScroll().remove(onScrollListener)
        inertiaScrollHelper.dispose()
        contextRoot.scrollEvents.remove(onPanListener)
        contextRoot.scaleChangeEvents.remove(onZoomListener)
        (contextRoot.interactionManager.eventDispatcher as Signal<RsEvent>).remove(onMotionListener)
        detouchTimer.stop()
        unlockTimer?.let {
            it.onTick.remove(unlockListener)
            if (it.isRunning) it.stop()
            unlockTimer = null
        }
        Clock.getThreadController().post { finishPending() }
    }

    fun getDragPoint(): Point? {
        return lastPoint
    }

    val contextRoot: MpStage
        get() = nest.context.getStage()

    fun isRunning(): Boolean {
        return running
    }

    fun isScrollBlocked(): Boolean {
        return blockScroll
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun isPinching(): Boolean {
        return pinchActive
    }

    fun setRunning(value: Boolean) {
        if (running == value) return
        running = value
        var task = unlockTimer
        // The unlock timer is created once and reused.
        if (task == null) {
            task = Timer(10000L, 1)
            task.onTick.add(unlockListener)
            unlockTimer = task
        }
        // Every change of running, on or off, restarts the ten-second timer and locks.
        // unlockListener unlocks when it ticks.
        task.reset()
        task.start()
        setLocked(true)
        if (!value) {
            // When running stops, the nest leaves its mode if that mode is "manifest" or active.
            if (nest.getMode() == "manifest" || nest.isModeActive()) nest.exitMode()
            if (!initialized) cancelDetouch()
        }

        changeEvent.dispatch(null)
    }

    private fun markStop() {
        if (disposed) return
        stopRequested = true
    }

    fun cancelDetouch() {
        unlockTimer?.stop()
        setLocked(false)
    }

    fun setBlockScroll(value: Boolean) {
        blockScroll = value
    }

    fun setLocked(value: Boolean) {
        if (locked == value) return
        locked = value
        // Locking takes a copy of the current view transform; unlocking clears it.
        val transform = if (value) {
            nest.landscape!!.requireLandscapeView().getTransform()
        } else {
            transformSnapshot = null
            null
        }
        transformSnapshot = transform?.copy()
        stateEvent.dispatch(null)
    }

    private fun fireDetouch() {
        val event = Event()
        tapEvent.dispatch(event)
    }

    private val onDetouchListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            // The tick after a down that set lockedByTimer is swallowed. Otherwise a released
            // press fires tapEvent. For example, a quick tap gives a tick with pressed false and
            // fires it, while a finger still held gives none.
            if (lockedByTimer) {
                lockedByTimer = false
                return
            }
            if (pressed) return
            fireDetouch()
        }
    }

    private val unlockListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            setLocked(false)
        }
    }

    fun resetTransform() {
        unlockTimer?.stop()
        // The snapshot is passed here before setLocked(false) clears it; it is null when not
        // locked.
        nest.landscape!!.requireLandscapeView().animateTransform(transformSnapshot) { emptyResult() }
        setLocked(false)
    }

    private fun emptyResult() {
    }

    companion object {

    }
}
