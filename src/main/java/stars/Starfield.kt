/*
 * The stars are built on the first validation after the layer has no children, then kept; later
 * sky model changes only reset the layer's alpha. A tap raises the seed and clears the children,
 * so the next validation scatters a new set.
 */
package stars

import app.landscape.LandscapeStage
import app.sky.BaseSky
import app.sky.SkyLayer
import random.Rng
import rs.core.event.Event
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Texture

/**
 * Stars scattered over the sky, shown as the daylight fades: full at night, gone by day. A tap
 * scatters them anew.
 */
class Starfield(sky: BaseSky) : SkyLayer(sky) {
    private val controller = Controller()
    private var seed = 1f

    init {
        name = "Starfield"
    }

    fun getController(): Controller = controller

    inner class Controller {
        fun onTap() {
            seed += 1f
            removeChildren()
            invalidate()
        }
    }

    override fun onSkyModelDelta(e: Event) {
        invalidate()
    }

    override fun onValidate() {
        alpha = 1f - skyModel.alphaFactor()
        if (children.isNotEmpty()) return
        val texture = LandscapeStage.current().textures.starTextureTask.requireTexture()
        val rnd = Rng(seed)
        for (i in 0 until STAR_COUNT) {
            val star = RegionImage(Texture(texture))
            // Positions use the layer's size when the stars are built; a later resize leaves them
            // where they are until a tap clears them.
            star.x = rnd.nextFloat() * width
            // Height is scaled by 0.8, so with nextFloat values below 1 no star lands in the
            // bottom fifth.
            star.y = rnd.nextFloat() * height * 0.8f
            star.scale = 0.3f + rnd.nextFloat() * 0.7f
            addChild(star)
        }
    }

    private companion object {
        const val STAR_COUNT = 40
    }
}
