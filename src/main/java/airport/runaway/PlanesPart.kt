package airport.runaway

import app.geometry.ActorComponent
import ma.Script
import math.MathUtil
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import timer.Timer

/**
 * The runway's planes. It has the aircraft sprite tree (loaded with the stage's textures) and the
 * container the planes move in, and runs one take-off at a time: a plane part holding a
 * PlaneSymbolPart, driven by a PlaneTakeoffBehavior; when the script finishes the plane is
 * removed and the next one starts 10 to 30 s later (the first 1 s after attach).
 */
class PlanesPart : ActorComponent("planes") {
    var symbolIds = arrayOf("Boing1")

    /**
     * The runway's y in the view's art px.
     */
    var runwayY = 0f

    private val container = DisplayObjectContainer()
    private val timer = Timer(1000L, 1)
    var plane: PlaneSymbolPart? = null
        private set

    init {
        // Each tick starts one take-off of a symbol picked at random from symbolIds.
        timer.onTick.add { _: Timer -> launch(symbolIds.random()) }
    }

    fun getSpriteTree(): SpriteTree? = stage.textures.aircraftsTask.spriteTree

    override fun doCreateContent(): DisplayObject = container

    override fun doAttach() {
        // Reset to 1 s on every attach, because removePlane leaves the delay at 10 to 30 s.
        timer.setDelay(1000L)
        timer.start()
    }

    override fun doDetach() {
        timer.stop()
    }

    override fun doPlay(value: Boolean) {
        // Pausing keeps what is left of the wait for the next plane.
        timer.setPaused(!value)
    }

    override fun doDispose() {
        timer.stop()
    }

    /**
     * Starts a take-off of the symbol; a symbol that isn't in the sprite tree starts nothing.
     */
    fun launch(symbolId: String) {
        // No plane is added here, so removePlane never runs for it and does not restart the timer.
        if (getSpriteTree()?.getNode(symbolId) == null) {
            severe("PlanesPart.launch(), symbol not found, symbolId=$symbolId")
            return
        }
        val holder = ActorComponent()
        val part = PlaneSymbolPart(symbolId)
        holder.add(part)
        add(holder)
        plane = part
        val actor = part.actor
        // Half the planes fly left. isFlipX turns those sprites to face the way they move. For
        // example, sign -1 at speed 230 gives vx = -230 * vectorScale.
        val sign = if (MathUtil.randomInt(0, 1) == 0) 1f else -1f
        actor.vx = sign * MathUtil.randomFloat(200f, 260f) * vectorScale
        actor.isFlipX = sign < 0
        actor.worldY = runwayY
        part.applySkin()
        val behavior = PlaneTakeoffBehavior(part)
        behavior.minX = 0f
        behavior.maxX = landscapeView.width
        behavior.maxY = runwayY
        // Removing the plane also schedules the next take-off.
        behavior.onFinish = Script.Listener { removePlane(holder, part) }
        part.setScript(behavior)
    }

    private fun removePlane(holder: ActorComponent, part: PlaneSymbolPart) {
        val actor = part.actor
        holder.dispose()
        container.removeChild(actor)
        actor.dispose()
        // A later launch may have replaced plane; only this part's own entry is cleared.
        if (plane === part) plane = null
        // After dispose the plane is still removed, but no next take-off is scheduled.
        if (isDisposed) return
        timer.setDelay(MathUtil.randomInt(10_000, 30_000).toLong())
        timer.start()
    }
}
