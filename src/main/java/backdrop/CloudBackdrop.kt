package backdrop

import app.sky.BaseSky
import app.sky.SkyLayer
import random.Rng
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.TextureAtlas

/**
 * The far clouds behind the cloud sprites: the sky atlas' cloud sprites, small and faint, in the
 * upper half of the sky. Their placement comes from the batcher's seed; shuffle() picks a new one.
 */
class CloudBackdrop(sky: BaseSky, private val atlas: TextureAtlas) : SkyLayer(sky) {
    private val batcher = Batcher()

    init {
        name = "CloudBackdrop"
    }

    fun getBatcher(): Batcher? = batcher

    inner class Batcher {
        internal var seed = 0.5f

        fun shuffle() {
            // Each call moves the seed, so the next validation places the clouds anew.
            seed += 0.618f
            invalidate()
        }
    }

    override fun onValidate() {
        // The clouds are rebuilt from scratch on every validation.
        removeChildren()
        // The same seed gives the same placement, so revalidating without shuffle() redraws the
        // clouds where they were.
        val rnd = Rng(batcher.seed)
        for (name in NAMES) {
            val cloud = RegionImage(atlas.requireRegion(name))
            cloud.scale = 0.5f
            cloud.alpha = 0.5f
            cloud.x = rnd.nextFloat() * width
            cloud.y = rnd.nextFloat() * height / 2f
            addChild(cloud)
        }
    }

    private companion object {
        val NAMES = arrayOf("a1", "c", "j")
    }
}
