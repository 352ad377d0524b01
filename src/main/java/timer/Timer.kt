/*
 * Dispatches tick (also reachable as onTick and event) from a self-reposting Runnable on a
 * ThreadController. The controller is taken from Clock.currentThreadController() the first time
 * the timer schedules, and is then kept. Start, setDelay and unpausing all go through schedule,
 * which drops any pending post before posting again.
 */
package timer

import android.os.SystemClock
import rs.core.event.Signal
import rs.core.thread.ThreadController
import y7.Clock

/**
 * Fires tick every delay ms on the ThreadController of the thread that started it, repeatCount
 * times (0: until stopped).
 */
class Timer(private var delay: Long, private val repeatCount: Int = 0) {
    val tick = Signal<Timer>()
    val onTick: Signal<Timer>
        get() = tick
    val event: Signal<Timer>
        get() = tick

    /**
     * Ms between the last two ticks (the first tick: since start).
     */
    var delta = 0L
        private set
    private var lastTickMs = 0L

    var isRunning = false
        private set
    private var paused = false
    private var currentCount = 0
    private var thread: ThreadController? = null
    /**
     * A per-instance id from a shared counter.
     */
    private val uin = nextUin++

    private val runnable = object : Runnable {
        override fun run() {
            // A run posted before stop does nothing.
            if (!isRunning) return
            currentCount++
            val now = SystemClock.uptimeMillis()
            delta = now - lastTickMs
            lastTickMs = now
            // The next tick is posted before dispatch, so a listener's stop removes it; the last
            // of repeatCount ticks clears isRunning first.
            if (repeatCount != 0 && currentCount >= repeatCount) isRunning = false
            else thread?.postDelayed(this, delay)
            tick.dispatch(this@Timer)
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        currentCount = 0
        // Set even when paused, so the first delta includes the paused time.
        lastTickMs = SystemClock.uptimeMillis()
        if (!paused) schedule()
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    fun stop() {
        isRunning = false
        thread?.removeCallbacks(runnable)
    }

    fun setDelay(ms: Long) {
        if (delay == ms) return
        delay = ms
        // The pending tick is replaced: the next one comes delay ms after this call.
        if (isRunning && !paused) schedule()
    }

    /**
     * Runs the timer (from a fresh count) or stops it.
     */
    fun setEnabled(value: Boolean) {
        if (value) start() else stop()
    }

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (!isRunning) return
        if (paused) thread?.removeCallbacks(runnable) else schedule()
    }

    fun setPlay(value: Boolean) = setPaused(!value)

    fun getUin(): Int = uin

    private fun schedule() {
        // Throws IllegalStateException when the calling thread has no ThreadController.
        val t = thread ?: checkNotNull(Clock.currentThreadController()) { "Timer needs a ThreadController" }.also { thread = it }
        t.removeCallbacks(runnable)
        t.postDelayed(runnable, delay)
    }

    private companion object {
        var nextUin = 1
    }
}
