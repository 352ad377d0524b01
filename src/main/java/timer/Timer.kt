package timer

import android.os.Handler
import android.os.Looper
import rs.core.event.Signal

/**
 * Fires tick every delay ms on the thread that started it, repeatCount times (0: until stopped).
 */
class Timer(private var delay: Long, private val repeatCount: Int = 0) {
    val tick = Signal<Timer>()
    val onTick: Signal<Timer>
        get() = tick

    var isRunning = false
        private set
    private var paused = false
    private var currentCount = 0
    private var handler: Handler? = null
    private val uin = nextUin++

    private val runnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            currentCount++
            if (repeatCount != 0 && currentCount >= repeatCount) isRunning = false
            else handler?.postDelayed(this, delay)
            tick.dispatch(this@Timer)
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        currentCount = 0
        if (!paused) schedule()
    }

    fun stop() {
        isRunning = false
        handler?.removeCallbacks(runnable)
    }

    fun setDelay(ms: Long) {
        if (delay == ms) return
        delay = ms
        if (isRunning && !paused) schedule()
    }

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (!isRunning) return
        if (paused) handler?.removeCallbacks(runnable) else schedule()
    }

    fun getUin(): Int = uin

    private fun schedule() {
        val h = handler ?: Handler(checkNotNull(Looper.myLooper())).also { handler = it }
        h.removeCallbacks(runnable)
        h.postDelayed(runnable, delay)
    }

    private companion object {
        var nextUin = 1
    }
}
