/*
 * Draws a row of cloud sprites along the bottom of the sky, taken from a fixed list of atlas
 * regions. Sky-model deltas that change weather or clouds run updateVisibility, which shows or
 * hides the container and sets a seed. applyLayout then scatters sprites from that seed, tints
 * them from the landscape's top and bottom colours and sets the container alpha. The seed is NaN
 * while the sprites are hidden, so a fresh one is drawn each time they reappear; otherwise it is
 * kept between layout passes.
 */
package cloud

import app.sky.BaseSky
import app.sky.SkyLayer
import color.ColorTransforms
import time.DateUtils
import kotlin.math.PI
import random.IndexSequence
import math.MathUtil
import random.Rng
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta

class CloudSpriteLayer(
    sky: BaseSky,
    private val atlas: TextureAtlas,
    ) : SkyLayer(sky) {

    private val container = DisplayObjectContainer()
    /**
     * Built once on first use and reused by every scatter; only their transforms change.
     */
    private val sprites: Array<Sprite> by lazy {
        createSprites()
    }
    private var seed = 0f
    private var colorTop = 0xFFFFFF
    private var colorBottom = 0xFFFFFF

    init {
        addChild(container)
    }

    private fun createSprites(): Array<Sprite> {
        val list = ArrayList<Sprite>()
        for (name in spriteNames) {
            val sprite = Sprite(atlas.findRegion(name))
            // Centred pivot makes scaling, mirroring and rotation happen around the middle of the
            // sprite.
            sprite.pivotX = sprite.width / 2f
            sprite.pivotY = sprite.height / 2f
            list.add(sprite)
        }
        return list.toTypedArray()
    }

    private fun updateSpriteColors(sprite: Sprite) {
        // A negative scaleY means the sprite is mirrored vertically, so the slot pairs swap:
        // unmirrored, slots 0 and 1 get the factor-1 transform and slots 2 and 3 the factor-0 one;
        // mirrored, the reverse.
        val flip = sprite.scaleY < 0f
        val dayTop = if (flip) 2 else 0
        val dayBottom = if (flip) 3 else 1
        val nightTop = if (flip) 0 else 2
        val nightBottom = if (flip) 1 else 3

        // The stage's pivot is used as scratch storage for the transform; checkNotNull throws if
        // the layer has no stage.
        val colors = checkNotNull(stage).pivot
        ColorTransforms.fillColorTransform(colors, colorTop, colorBottom, 1f)
        sprite.setColorTransformAt(dayTop, colors)
        sprite.setColorTransformAt(dayBottom, colors)
        ColorTransforms.fillColorTransform(colors, colorTop, colorBottom, 0f)
        sprite.setColorTransformAt(nightTop, colors)
        sprite.setColorTransformAt(nightBottom, colors)
    }

    private fun updateVisibility() {
        val model = landscapeContext.model
        val weather = model.weather
        val currentCondition = weather.condition.current.value()
        val nextCondition = weather.condition.next.value()
        // Only these three conditions count as ones that show the sprites.
        val currentVisible = "fair" == currentCondition ||
            "partlyCloudy" == currentCondition ||
            "mostlyCloudy" == currentCondition
        var visible = true
        val weatherIntensity = weather.condition.value()
        // While a transition towards a cloudy condition is in progress the sprites stay visible.
        if (weatherIntensity == 1f ||
            "fair" != nextCondition &&
            "partlyCloudy" != nextCondition &&
            "mostlyCloudy" != nextCondition
        ) {
            // Example: current condition outside the three, next "fair", intensity 0.5 gives a
            // false test, so the sprites stay visible; at intensity 1 they follow the current
            // condition and hide.
            visible = currentVisible
        }
        container.isVisible = visible

        if (!visible) {
            // NaN marks "no seed", so the next time the sprites become visible a new seed is
            // drawn.
            seed = Float.NaN
            return
        }
        if (seed.isNaN()) {
            val moment = model.clock.millis()
            // The average of a jitter of the clock moment and the fraction of a second within the
            // day; e.g. a millisOfDay ending in 678 contributes 0.678.
            seed = (MathUtil.jitter(moment, 15f) + DateUtils.millisOfDay(moment) % 1_000L / 1_000f) / 2f
            invalidate()
            return
        }
        invalidate()
    }

    private fun updateTints() {
        colorTop = landscapeContext.topColor.value()
        // The bottom colour is always sampled at a fixed 4500 K.
        colorBottom = landscapeContext.bottomColor.colorForKelvin(4500f)
        val count = container.children.size
        for (i in 0 until count) {
            // The cast holds because scatterSprites is the only code that adds children to the
            // container, and it only adds Sprites.
            updateSpriteColors(container.getChildAt(i) as Sprite)
        }
    }

    override fun onSkyModelDelta(e: Event) {
        val deltas = e.data as SkyModelDelta
        val landscapeDelta = deltas.landscapeDelta
        // A full rebuild re-evaluates visibility whatever the delta contains.
        if (deltas.fullRebuild) {
            updateVisibility()
            return
        }
        if (landscapeDelta == null) return
        if (landscapeDelta.weatherChanged || landscapeDelta.cloudsChanged) {
            updateVisibility()
            return
        }
        if (landscapeDelta.lightChanged) {
            // Light changes request a relayout for tints and alpha without re-evaluating
            // visibility.
            invalidate()
        }
    }

    fun scatterSprites(seed: Float) {
        // Sprites from the previous run are detached and re-added in their new order.
        container.removeChildren()
        val rnd = Rng(seed)
        val count = sprites.size
        val seq = IndexSequence(count, count, count, seed)
        var x = 0f
        for (i in 0 until count) {
            val sprite = sprites[seq.next()]
            // Scale lies in [1, 1.4) before any mirroring.
            val scale = (1 + rnd.nextFloat() * 0.4).toFloat()
            sprite.scaleX = scale
            sprite.scaleY = scale
            val flipX = rnd.nextFloat() > 0.5
            val flipY = rnd.nextFloat() > 0.5
            if (flipX) sprite.scaleX = -sprite.scaleX
            if (flipY) sprite.scaleY = -sprite.scaleY
            // Random tilt of -10 to +10 degrees, converted to radians.
            sprite.rotation = ((rnd.nextFloat() * 20 - 10) * PI / 180).toFloat()
            // The left edge falls between 0.2 widths before and 0.8 widths after the previous
            // right edge, so neighbours may overlap; e.g. x 100, width 200 and a random value of
            // 0.5 give 160.
            val left = x + ((rnd.nextFloat() - 0.2) * sprite.width).toFloat()
            // A sprite that would start past the right edge ends the row, and the remaining
            // sprites stay out of the container.
            if (left > width) break
            sprite.x = sprite.width / 2f + left
            val offsetY = -20 - rnd.nextFloat() * 40
            // The unrotated bottom edge lands 20 to 60 pixels above the layer's bottom.
            sprite.y = height - sprite.height / 2f + offsetY
            container.addChild(sprite)
            x = left + sprite.width
            if (x > width) break
        }
    }

    override fun onRenderedChanged(rendered: Boolean) {
        if (!rendered) return
        updateVisibility()
    }

    override fun applyLayout() {
        scatterSprites(seed)
        updateTints()
        // Alpha is 0.2 when alphaFactor is 0 and 1.0 when it is 1.
        container.alpha = 0.2f + skyModel.alphaFactor() * 0.8f
    }

    companion object {
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }
}
