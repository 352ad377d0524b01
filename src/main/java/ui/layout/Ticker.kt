package ui.layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
 * Calls a listener once a frame (or at most once every periodMs) for a display object on a stage,
 * until clear().
 */
class Ticker(private val periodMs: Long = 0L) {
    interface Listener {
        fun onTick(e: RsEvent)
    }

    private var unsubscribe: (() -> Unit)? = null

    /**
     * The object must be on a stage: the frames are its renderer's.
     */
    fun add(dob: DisplayObject, listener: Listener) {
        // Only one object at a time: a new add drops the earlier subscription.
        clear()
        val ticker = dob.requireStage().renderer.getTicker()
        var elapsed = 0L
        // Frame deltas add up and the remainder carries over. With a 100 ms period and 16 ms
        // frames, it fires at 112 and keeps 12.
        val f: (Long) -> Unit = { time ->
            elapsed += ticker.delta
            if (elapsed >= periodMs) {
                // A period of 0 fires on every frame.
                elapsed = if (periodMs == 0L) 0L else elapsed % periodMs
                listener.onTick(TickEvent(time))
            }
        }
        ticker.onTick.add(f)
        unsubscribe = { ticker.onTick.remove(f) }
    }

    fun start(dob: DisplayObject, listener: Listener) = add(dob, listener)

    fun stop() = clear()

    fun clear() {
        unsubscribe?.invoke()
        unsubscribe = null
    }

    /**
     * A tick event carries only the time; every pointer field is 0.
     */
    private class TickEvent(time: Long) : RsEvent(0, 0f, 0f, time) {
        override fun getButtonState() = 0
        override fun getPointerId(index: Int) = 0
        override fun getPointerType(index: Int) = 0
        override fun getPointerX(index: Int) = 0f
        override fun getPointerY(index: Int) = 0f
        override fun getPointerCount() = 0
    }
}
