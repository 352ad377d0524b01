/*
 * Splits a texture region into start, center and end sub-textures along one axis, after dividing
 * the given size and gap by the base texture's density. centerSize records the length left after
 * the start and gap.
 */
package app.slices

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

class ThreePartSlice(
    val subTexture: Texture,
    size: Float,
    gap: Float,
    val direction: String = "horizontal"
) {

    var size: Float = size / subTexture.baseTexture.density
        private set

    private var gap: Float = gap / subTexture.baseTexture.density

    lateinit var start: Texture

    lateinit var center: Texture

    lateinit var end: Texture


    var centerSize = 0f
        private set

    init {

        val rect = this.subTexture.rect
        val bt = this.subTexture.baseTexture

        val x = rect.x
        val y = rect.y
        val w = rect.width
        val h = rect.height

        // Only "horizontal" and "vertical" assign the three textures. Any other direction leaves
        // them uninitialized, so reading them would throw.
        if (direction == "horizontal") {

            start = Texture(bt, Rectangle(x, y, this.size, h))

            // Example: width 100, size 20 and gap 10 give a start of 0..20, a center of 20..30,
            // and an end of 30..100 with width 70.
            val endSize = w - (this.size + this.gap)

            center = Texture(bt, Rectangle(x + this.size, y, this.gap, h))

            // centerSize is w minus size and gap, which is 70 in the example above.
            centerSize = w - (this.size + this.gap)

            end = Texture(bt, Rectangle(x + this.size + this.gap, y, endSize, h))

        } else if (direction == "vertical") {
            // The vertical branch repeats the horizontal split using y and height in place of x
            // and width.
            start = Texture(bt, Rectangle(x, y, w, this.size))

            center = Texture(bt, Rectangle(x, y + this.size, w, this.gap))

            centerSize = h - (this.size + this.gap)

            end = Texture(bt, Rectangle(x, y + this.size + this.gap, w, h - (this.size + this.gap)))
        }

    }

    companion object

}
