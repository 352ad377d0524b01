package animation

import android.animation.TimeInterpolator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator
import util.PropertyWrapper

/**
 * Moves one float property from its value at start() to the target value over the duration in
 * ms, easing in and out unless given another interpolator. It steps by its own clock, about once a frame, on the Looper of the
 * thread that starts it (the display thread). Listeners hear the end only of a run that was not
 * cancelled.
 */
class Tween(private val property: PropertyWrapper<Float>) : Animation() {
    private var duration = 300L
    private var targetValue = 0f
    private var startValue = 0f
    private var startTime = 0L
    private var running = false

    /**
     * Ms the property waits at its start value before it moves; it may be set while running.
     */
    var startDelay = 0L
    private var handler: Handler? = null
    var interpolator: TimeInterpolator = AccelerateDecelerateInterpolator()

    private val step = object : Runnable {
        override fun run() {
            if (!running) return
            // Counts from start plus startDelay and is held at 0 while waiting, so the property
            // stays at startValue. With a delay of 100 ms, 40 ms after start() gives elapsed 0.
            val elapsed = maxOf(0L, SystemClock.uptimeMillis() - startTime - startDelay)
            // A duration of 0 or less skips straight to the target, with no division by zero.
            if (elapsed < duration) {
                // For example, duration 300 and elapsed 150 give input 0.5, which the default
                // easing maps to 0.5, so the property is halfway.
                val f = interpolator.getInterpolation(elapsed.toFloat() / duration)
                property.set(startValue + (targetValue - startValue) * f)
                // Posts itself again each frame. The running check at the top ends a post left
                // over after cancel().
                handler?.postDelayed(this, FRAME_MS)
                return
            }
            // The last step sets the exact target, because interpolated steps can stop short of
            // it.
            property.set(targetValue)
            // Cleared before dispatchEnd, so a listener may call start() again.
            running = false
            dispatchEnd()
        }
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setTargetValue(value: Float) {
        targetValue = value
    }

    fun isRunning(): Boolean = running

    /**
     * A running tween is cancelled first, so it starts again from the current value.
     */
    fun start() {
        cancel()
        startValue = property.get()
        startTime = SystemClock.uptimeMillis()
        running = true
        // The Handler is made on the first start's Looper and kept for later starts. checkNotNull
        // throws on a thread without a Looper.
        val h = handler ?: Handler(checkNotNull(Looper.myLooper())).also { handler = it }
        h.postDelayed(step, FRAME_MS)
    }

    /**
     * Stops where it is; the property keeps its current value and no end is dispatched.
     */
    fun cancel() {
        if (!running) return
        running = false
        handler?.removeCallbacks(step)
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
