/*
 * Sky layer that creates a MoonView on first use and, on each validation, positions, scales,
 * colors, phases and rotates it from the sky model and astronomy data. A sky model delta marked
 * all, or carrying changed data, invalidates the layer. Activation adds the moon and invalidates
 * the layer. The moon is hidden in daytime and whenever its computed alpha is 0.
 */
package sky.celestial

import app.sky.ClassicSky
import app.sky.SkyLayer
import color.ArgbColor
import color.ColorMath
import color.ColorTransforms
import rs.lib.mp.pixi.Point
import rs.core.event.Event
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta
import kotlin.math.PI
import kotlin.math.abs

/**
 * Sky layer that draws the moon disc and tints it with the sky colors.
 */
class MoonBox(
    sky: ClassicSky,
) : SkyLayer(sky){

    companion object {
    }


    /**
     * Creating the view lazily defers the cast of sky to ClassicSky and the atlas lookup until the
     * moon is first accessed.
     */
    private val moonLazy =
        lazy {
            MoonView((this.sky as ClassicSky).atlasTexture)
        }
    val moon: MoonView by moonLazy

    private var moonAlpha = 0f

    /**
     * The alpha of the sky color at the sun's altitude acts as daylight. Below 0.05 the moon is
     * fully opaque, at 0.6 or above it is hidden, and between those it falls linearly, so 0.325
     * gives 0.5.
     */
    private fun computeAlpha(): Float {
        // visibility is inverse of daytime sky visibility
        val colorPos = skyModel.altitudeAt(skyModel.sunAltitude())
        val daylight = ColorMath.alphaOf(skyModel.colorAt(colorPos))
        return when {
            daylight < 0.05f -> 1f
            daylight >= 0.6f -> 0f
            else -> 1f - (daylight - 0.05f) / (0.6f - 0.05f)
        }
    }

    private val scratch = ArgbColor()

    init {
        name = "moonBox"
    }

    private fun updateMoon() {
        val isNight = !skyModel.isDaytime()
        if (!isNight) {
            moon.isVisible = isNight
            return
        }
        // visibility is inverse of daytime sky visibility
        moonAlpha = computeAlpha()
        val alphaVis = moonAlpha > 0f
        moon.isVisible = alphaVis
        if (!alphaVis) return

        // moon position
        val p = Point()
        skyModel.moonPosition(p)
        moon.x = p.coords[0]
        moon.y = p.coords[1]

        // moon size
        val sz = skyModel.moonSize()
        // A moonSize of 128 gives a scale of 2. Changes of 0.005 or less are left unapplied.
        val scale = sz / 64f
        if (abs(moon.scaleX - scale) > 0.005) {
            moon.scaleX = scale
            moon.scaleY = scale
        }

        // render moon color
        val rawMoonColor = skyModel.moonColor()
        moon.applyColor(rawMoonColor)

        // render moon phase
        val moonPos = landscapeContext.astronomy.moonPosition()
        val phase = moonPos.phase.toFloat()
        moon.updateFrame(phase)

        // moon shadow rotation
        val moonBody = skyModel.celestial.moonHolder.moonBody() ?: error("Required value was null.")
        val isBelowHorizon = moonBody.position().altitude() < 0
        val azimuth = -landscapeContext.astronomy.moonPosition().azimuth
        // The azimuth is negated, shifted by -90 degrees and converted to radians on the next
        // lines, so an azimuth of 0 gives -π/2.
        val moonShadowRotation = (azimuth - 90).toFloat()
        // When the moon body is below the horizon the whole view is turned by π.
        moon.rotation = if (isBelowHorizon) PI.toFloat() else 0f
        moon.setShadowRotation((moonShadowRotation * PI / 180f).toFloat())

        // The sky color is sampled at the moon's y. Its alpha sets the tint strength, and an alpha
        // of 0 gives a tint of 0.
        val cval = skyModel.colors().sampleAt(moon.y, scratch)
        val dayAlpha = cval.alpha
        val tint =
            if (dayAlpha > 0f) ColorMath.withAlpha(cval.color, dayAlpha) else 0
        val c =
            (stage ?: error("Required value was null.")).pivot
                .also { ColorTransforms.setTint(it, 0xffffff, tint, moonAlpha) }
        moon.body.colorTransform = c
    }

    override fun onSkyModelDelta(e: Event) {
        val d = e.data as SkyModelDelta
        if (d.all || d.changed != null) invalidate()
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        // Accessing moon here creates the view on the first activation.
        addChild(moon)
        invalidate()
    }

    override fun onValidate() {
        updateMoon()
    }
}
