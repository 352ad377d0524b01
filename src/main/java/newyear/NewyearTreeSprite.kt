/*
 * Loads the tree sprite asset only while the context's new-year state is active, and wraps the
 * loaded tree symbol in a NewyearTreeController. A new-year change or a full or day context change
 * calls refreshLoad, which consults isLoadNeeded. Unloading disposes the controller, and
 * visibility changes start or stop its garland.
 */
package newyear

import app.geometry.AbstractSpriteLoader
import app.thunder.LandscapeContextDelta
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class NewyearTreeSprite(distance: Float, name: String, parentName: String) :
    AbstractSpriteLoader("landscape/share/newyearTree", name, parentName) {

    private val newYearListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshLoad()
        }
    }

    private var treeController: NewyearTreeController? = null

    init {
        setDistance(distance)
    }

    override fun onDispose() {
        getContext().newYear.onChange.removeListener(newYearListener)
        super.onDispose()
    }

    override fun onContextChanged(delta: LandscapeContextDelta) {
        // Other context changes are handled by the controller's own listener and need no reload.
        if (!delta.all && !delta.day) return
        refreshLoad()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        treeController?.setGarlandPlaying(visible)
    }

    override fun onSpriteLoaded() {
    }

    override fun onSpriteUnloaded() {
        treeController?.dispose()
        // Clearing the field makes later visibility events no-ops until a new sprite is created.
        treeController = null
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        val tree = spriteTree.findDisplayObject("NewyearTreeSymbol") as DisplayObjectContainer
        treeController = NewyearTreeController(getLandscapeView(), tree).apply {
            // The new controller copies the current distance and play state, since it missed
            // earlier calls.
            setDistance(getDistance())
            setGarlandPlaying(isPlay())
        }
        // Scaling is applied to the symbol itself, after the controller has been attached to it.
        tree.scaleX = spriteScale
        tree.scaleY = spriteScale
        return tree
    }

    override fun isLoadNeeded(): Boolean {
        return getContext().newYear.isActive()
    }

    override fun onUpdate() {
        super.onUpdate()
        // The listener registered here is removed in onDispose.
        getContext().newYear.onChange.addListener(newYearListener)
    }
}
