package rs.lib.mp.gl.actor

import app.sound.SoundChannel
import ma.Script

/**
 * Moves an actor across the screen at its vx (units per second) times speedFactor, from startX to
 * finishX (the other way round when vx < 0), and finishes past the end. Its sound, if any, plays
 * while the script runs and plays, panned by the actor's x in the visible part (visibleLeft,
 * visibleWidth) and faded out over margin beyond either edge.
 */
class ActorScript(private val actor: PhysicsActor) : Script() {
    var startX = 0f
    var finishX = 0f
    var visibleLeft = 0f
    var visibleWidth = 0f
    var margin = 0f
    var speedFactor = 1f
    var sound: SoundChannel? = null

    override fun doStart() {
        updateSound()
        sound?.setPlay(isPlay)
        sound?.start()
    }

    override fun doUpdate(timestamp: Long) {
        // timestamp is taken as elapsed milliseconds: vx 200 with speedFactor 1 over 16 ms moves
        // the actor 3.2 units.
        actor.screenX = actor.screenX + actor.vx * speedFactor * timestamp / 1000f
        updateSound()
        val x = actor.screenX
        // The direction of travel decides which bound ends the script.
        if (if (actor.vx < 0f) x < startX else x > finishX) finish()
    }

    override fun doSetPaused(value: Boolean) {
        sound?.setPlay(!value)
    }

    override fun doStop() {
        sound?.setPlay(false)
    }

    private fun updateSound() {
        val s = sound ?: return
        // With no visible width, pan and volume stay as they are rather than dividing by zero.
        if (visibleWidth <= 0f) return
        val x = actor.screenX - visibleLeft
        // Left edge -1, centre 0, right edge 1: with width 800, x 200 gives -0.5.
        s.setPan((x / visibleWidth * 2 - 1).coerceIn(-1f, 1f))
        val outside = if (x < 0f) -x else if (x > visibleWidth) x - visibleWidth else 0f
        // With margin 100, 50 beyond an edge plays at volume 0.5. With margin 0 anything outside
        // is muted.
        s.setVolume(if (margin <= 0f) (if (outside > 0f) 0f else 1f) else (1f - outside / margin).coerceIn(0f, 1f))
    }
}
