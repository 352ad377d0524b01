package season

import app.geometry.LandscapeView
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile

/**
 * A plain quad over a landscape view's picture area, shown while a season's picture loads.
 */
class DisplayContainer(val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private val quad = DisplayTile()

    init {
        name = "landscapeStub"
        quad.color = 0x607050
        addChild(quad)
    }

    /**
     * Width and height are the quad's own, so setting them resizes the stub that is shown.
     */
    var width: Float
        get() = quad.getWidth()
        set(value) = quad.setWidth(value)

    var height: Float
        get() = quad.getHeight()
        set(value) = quad.setHeight(value)
}
