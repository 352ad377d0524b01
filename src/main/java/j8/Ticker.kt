package j8

import rs.core.event.Signal

/**
 * The per-frame signal: the renderer calls tick(time) once a frame; listeners get delta, the ms
 * since the previous frame.
 */
class Ticker {
    val onTick = Signal<Long>()
    var delta: Long = 0
        private set
    private var lastTime = -1L
    /**
     * signal, deltaMs and timeDelta are other names for onTick and delta.
     */
    val signal: Signal<Long>
        get() = onTick
    val deltaMs: Long
        get() = delta
    val timeDelta: Long
        get() = delta

    fun tick(time: Long) {
        // The first tick has no previous frame and gives delta 0.
        delta = if (lastTime == -1L) 0 else time - lastTime
        lastTime = time
        onTick.dispatch(delta)
    }
}
