package yo.lib.mp.gl.landscape.actor

import app.geometry.LandscapeView
import app.thunder.Actor
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

/**
 * An actor of a landscape view: while on stage it is ticked by the stage's frame ticker and plays
 * while the landscape plays.
 */
open class LandscapeActor(val landscapeView: LandscapeView, dob: DisplayObject?) : PhysicsActor(dob) {
    val context: Actor
        get() = landscapeView.context

    val landscapeVectorScale: Float
        get() = landscapeView.vectorScale

    /**
     * One listener instance, so the remove on leaving the stage finds the one that was added.
     */
    private val playListener: (Any?) -> Unit = { isPlay = landscapeView.landscape.isPlay }

    override fun doStageAdded() {
        super.doStageAdded()
        // The current play state is read first, since the signal reports only later changes.
        isPlay = landscapeView.landscape.isPlay
        landscapeView.landscape.playSignal.add(playListener)
        ticker = context.stage.ticker
    }

    override fun doStageRemoved() {
        // Without a ticker and listener, an actor off the stage neither ticks nor follows play.
        ticker = null
        landscapeView.landscape.playSignal.remove(playListener)
        super.doStageRemoved()
    }
}
