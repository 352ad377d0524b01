package horse

import app.geometry.ActorComponent
import app.thunder.LandscapeContextDelta
import math.MathUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

/**
 * One animal of a WalkingHorsesPart: its actor walks the area from one end to the other on its
 * walk clip (clips[0], advanced by a MovieClipPlayer) in the host's container; when it has walked
 * out it asks the host to remove it. The clips belong to the host's source and are not disposed.
 */
class WalkingHorsePart(
    private val host: WalkingHorsesPart,
    private val area: HorseArea,
    role: Int,
    clips: Array<MovieClip>,
    name: String
) : ActorComponent(name) {
    private val clip = clips[0]
    private val body = DisplayObjectContainer().also { it.addChild(clip) }
    private val actor = HorseActor(host.landscapeView, role, body)
    private var player: MovieClipPlayer? = null

    init {
        // The host removes the part on exit, and doDispose disposes the actor.
        actor.toDisposeOnExit = false
        actor.onExit.add { _ -> host.removeHorsePart(this) }
    }

    fun getArea(): HorseArea = area

    fun getActor(): HorseActor = actor

    fun setHorseName(value: String) {
        actor.name = value
    }

    fun setColor(value: Int) {
        clip.color = value
    }

    fun setScale(value: Float) {
        actor.scale = value
    }

    /**
     * Enters at one end of the area and walks to the other.
     */
    fun launch() {
        val v = vectorScale
        val fromStart = area.fromStart
        // Area ends are in art px, so they are scaled to view px here.
        actor.worldX = (if (fromStart) area.startX else area.endX) * v
        actor.exitX = (if (fromStart) area.endX else area.startX) * v
        host.container.addChild(actor)
        startWalking()
    }

    /**
     * Stands at a random point of the area inside the view, headed for either end.
     */
    fun placeInView() {
        val v = vectorScale
        // Clamped to the visible part of the area, so a start below 0 becomes 0.
        val x = MathUtil.randomFloat(maxOf(area.startX * v, 0f), minOf(area.endX * v, landscapeView.width))
        actor.worldX = x
        actor.exitX = (if (MathUtil.randomInt(0, 1) == 0) area.startX else area.endX) * v
        // vx stays 0 until startWalking, so it stands and cannot exit.
        host.container.addChild(actor)
    }

    fun startWalking() {
        // A heading to the left flips the clip.
        val sign = if (actor.exitX > actor.worldX) 1f else -1f
        actor.isFlipX = sign < 0
        // With vectorScale 2 and scale 0.5 the speed is 60 * 2 * 0.5 = 60 px/s.
        actor.vx = sign * SPEED * vectorScale * actor.scale
        // The player is created once. Later calls only re-aim the velocity.
        if (player == null) {
            val p = MovieClipPlayer(clip)
            p.setLoop(true)
            p.setFps(12)
            // It starts paused when the actor is not playing. doPlay toggles it later.
            p.setPaused(!actor.isPlay)
            player = p
        }
    }

    override fun doAttach() {
        // Tinted for distance now and again on each light change.
        updateColorTransform(body, distance)
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.lightChanged) updateColorTransform(body, distance)
    }

    override fun doPlay(value: Boolean) {
        player?.setPaused(!value)
    }

    override fun doDispose() {
        player?.setPaused(true)
        player = null
        // Detached but not disposed, because the host's source owns the clip.
        body.removeChild(clip)
        if (!actor.isDisposed) actor.dispose()
    }

    private companion object {
        /**
         * Walking speed, px/s at scale 1.
         */
        const val SPEED = 60f
    }
}
