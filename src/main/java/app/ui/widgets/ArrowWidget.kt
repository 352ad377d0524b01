package app.ui.widgets

import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Sizeable

/**
 * An arrow: the sprite, turned by the container's rotation about the centre of the box that the
 * container's position and size (the sprite's) give, so it stays in that box at any rotation.
 */
class ArrowWidget(val sprite: RegionImage) : DisplayObjectContainer(), Sizeable {
    init {
        addChild(sprite)
    }

    override fun getWidth(): Float = sprite.width

    override fun getHeight(): Float = sprite.height

    /**
     * The size always follows the sprite, so setting it does nothing.
     */
    override fun setWidth(width: Float) {
    }

    override fun setHeight(height: Float) {
    }

    override fun updateWorldTransform() {
        // The container turns about its origin, so the sprite's centre goes where that turn
        // brings it to the box's centre.
        val cx = width / 2
        val cy = height / 2
        // At rotation 0 both offsets are 0. At a half turn the sprite sits at (-width, -height),
        // which the turn brings back onto the box.
        sprite.x = cos(rotation) * cx + sin(rotation) * cy - cx
        sprite.y = -sin(rotation) * cx + cos(rotation) * cy - cy
        // The offsets must be set before the world transform is built, so they apply in this
        // frame.
        super.updateWorldTransform()
    }
}
