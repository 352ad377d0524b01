package yo.lib.gl.effect.sheep

import aa.AreaShape
import app.geometry.ActorComponent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A flock of count sheep ("Sheep" of the landscape share sprite tree) grazing in the area outlined
 * by outline (x0, y0, x1, y1, ... in view art px), in its own container in the view's content.
 */
class SheepPart(name: String, private val outline: FloatArray, private val count: Int) : ActorComponent(name) {
    var flock: SheepFlock? = null
        private set

    override fun doCreateContent(): DisplayObject = DisplayObjectContainer().also { it.name = name }

    /**
     * Requires a landscape view, and the flock's container is drawn under its display root.
     */
    override fun getContentParent(): DisplayObjectContainer = landscape.requireLandscapeView().displayRoot

    override fun doAttach() {
        val view = landscapeView
        // Throws if the landscape share sprite tree is not loaded by attach.
        val tree = checkNotNull(stage.textures.landscapeShareTask.spriteTree)
        val area = SheepArea()
        area.outline = AreaShape(outline)
        val flock = SheepFlock(landscape, container, area)
        flock.vectorScale = vectorScale
        flock.projector = view.projector
        flock.actorFactory = object : SheepFlock.ActorFactory {
            override fun create(): Sheep {
                // Each sheep takes the "Sheep" display object and starts on the projector's ground
                // line.
                val sheep = Sheep(flock, view, tree.getDisplayObject("Sheep"))
                sheep.projector = view.projector
                sheep.worldY = view.projector.groundY
                return sheep
            }
        }
        flock.populate(count)
        this.flock = flock
    }

    override fun doDetach() {
        // The flock is disposed and dropped, so the next attach builds a new one.
        flock?.dispose()
        flock = null
    }
}
