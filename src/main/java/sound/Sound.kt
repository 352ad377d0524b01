package sound

/**
 * A sound source on the landscape's sound manager: it plays named clips unless paused or disposed.
 */
class Sound(private val manager: SoundManager) {
    private var paused = false
    private var disposed = false

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun play(name: String, volume: Float, pan: Float) {
        // A paused or disposed source drops plays; nothing is queued for later.
        if (paused || disposed) return
        manager.play(name, volume, pan, 0)
    }

    fun dispose() {
        disposed = true
    }
}
