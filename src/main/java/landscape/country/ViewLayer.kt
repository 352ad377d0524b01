package landscape.country

import app.geometry.ActorComponent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A part with its own container in the current view's content, where its children's display
 * objects go.
 */
open class ViewLayer(name: String) : ActorComponent(name) {
    override fun doCreateContent(): DisplayObject = DisplayObjectContainer().also { it.name = name }

    /**
     * Goes straight under the view's display root; a landscape view must already exist.
     */
    override fun getContentParent(): DisplayObjectContainer = landscape.requireLandscapeView().displayRoot
}
