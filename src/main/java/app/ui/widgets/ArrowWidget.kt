package app.ui.widgets

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Sizeable

/**
 * An arrow: the sprite, centred on this container's origin, turned by the container's rotation.
 * Its size is the sprite's.
 */
class ArrowWidget(val sprite: RegionImage) : DisplayObjectContainer(), Sizeable {
    init {
        sprite.x = -sprite.width / 2
        sprite.y = -sprite.height / 2
        addChild(sprite)
    }

    override fun getWidth(): Float = sprite.width

    override fun getHeight(): Float = sprite.height

    override fun setWidth(width: Float) {
    }

    override fun setHeight(height: Float) {
    }
}
