/*
 * A touch handler calls startTracking on press, track on each move, stopTracking on release and
 * then fling; velocity is the only state that carries the drag into the fling. The ticker listener
 * is added only by fling and removed only by stop, which cancel and dispose also reach, so any of
 * them ends a running fling.
 */
package rs.lib.mp.ui

import android.os.SystemClock
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage

/**
 * Tracks a horizontal drag's speed and, on fling(), keeps scrolling with it, slowing down each
 * frame of the stage's ticker; onScroll gets each frame's scroll in px.
 */
class InertiaScrollHelper {
    class DeltaEvent(private val delta: Float) : Event("scroll") {
        fun getDelta(): Float = delta
    }

    private val onScroll = Signal<DeltaEvent>()
    private var lastX = 0f
    private var lastMs = 0L
    private var velocity = 0f // px per ms
    private var tracking = false
    private var ticking = false
    private val ticker get() = Stage.instance.renderer.ticker
    private val frameListener = EventListener<Long> { dt -> onFrame(dt) }

    fun getOnScroll(): Signal<DeltaEvent> = onScroll

    fun startTracking(e: RsEvent) {
        stop()
        tracking = true
        lastX = e.x
        lastMs = SystemClock.uptimeMillis()
    }

    fun track(e: RsEvent) {
        if (!tracking) return
        val x = e.getPointerX(0)
        val now = SystemClock.uptimeMillis()
        // Clamped to 1 ms so two moves in the same millisecond never divide by zero; a 10 px move
        // over 5 ms from rest gives 0.7 × 2 = 1.4 px/ms.
        val dt = (now - lastMs).coerceAtLeast(1L)
        // recent moves weigh most
        velocity = 0.7f * (x - lastX) / dt + 0.3f * velocity
        lastX = x
        lastMs = now
    }

    fun stopTracking() {
        tracking = false
        // a pause before the release stops the fling
        if (SystemClock.uptimeMillis() - lastMs > 100) velocity = 0f
    }

    fun fling() {
        // The ticking flag keeps a second fling call from adding the frame listener twice.
        if (kotlin.math.abs(velocity) < MIN_VELOCITY || ticking) return
        ticking = true
        ticker.onTick.add(frameListener)
    }

    private fun onFrame(dt: Long) {
        // A zero or negative tick counts as 16 ms, so a fling still scrolls and slows on that
        // frame.
        val ms = if (dt <= 0) 16L else dt
        onScroll.dispatch(DeltaEvent(velocity * ms))
        // Decay follows elapsed time: a 16 ms frame keeps 0.996^16 ≈ 0.94 of the speed, so 1.4
        // px/ms drops below MIN_VELOCITY after about a second.
        velocity *= Math.pow(DECAY_PER_MS, ms.toDouble()).toFloat()
        if (kotlin.math.abs(velocity) < MIN_VELOCITY) stop()
    }

    fun stop() {
        velocity = 0f
        if (!ticking) return
        ticking = false
        ticker.onTick.remove(frameListener)
    }

    fun cancel() {
        tracking = false
        stop()
    }

    fun dispose() {
        cancel()
    }

    private companion object {
        const val DECAY_PER_MS = 0.996
        const val MIN_VELOCITY = 0.02f
    }
}
