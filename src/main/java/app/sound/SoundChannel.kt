package app.sound

import sound.SoundManager

/**
 * A looping, pannable sound on the landscape's sound manager: it sounds while started and playing
 * (not paused), and its pan (-1..1) and volume follow the last values set.
 */
class SoundChannel(private val manager: SoundManager, val name: String) {
    private var pan = 0f
    private var volume = 1f
    private var play = true
    private var started = false
    private var disposed = false
    private var sounding: SoundManager.Played? = null

    fun setPan(value: Float) {
        pan = value
        // Applied at once while sounding; otherwise kept for the next start.
        sounding?.pan = value
    }

    fun setVolume(value: Float) {
        volume = value
        sounding?.volume = value
    }

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    fun setPaused(value: Boolean) = setPlay(!value)

    fun start() {
        started = true
        update()
    }

    fun play() = start()

    fun dispose() {
        // Disposal is permanent: a later start or setPlay(true) stays silent.
        disposed = true
        update()
    }

    private fun update() {
        val on = started && play && !disposed
        // Nothing happens when the sound already matches the wanted state, so repeated start or
        // setPlay calls never play a second copy.
        if (on == (sounding != null)) return
        if (on) {
            // Uses the last pan and volume set, so values set before start apply.
            sounding = manager.play(name, volume, pan, 1)
        } else {
            sounding?.stopped = true
            sounding = null
        }
    }
}
