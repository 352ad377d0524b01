/*
 * Sky layer that creates a SunView on first use and, on each validation, positions it, scales the
 * disc from the sun size and the crown from the sun's horizon altitude, and tints both from the
 * sky colors. Deltas marked all, changed or sunChanged invalidate the layer. Activation adds the
 * sun once and invalidates.
 */
package sky.celestial

import app.sky.BaseSky
import app.sky.ClassicSky
import app.sky.SkyLayer
import color.ArgbColor
import color.ColorMath
import color.ColorTransforms
import rs.lib.mp.pixi.Point
import rs.core.event.Event
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta
import skymodel.SunGlowCalc
import kotlin.math.abs

class SunBox(
    sky: BaseSky,
) : SkyLayer(sky) {
    /**
     * The first access also sets this layer's name.
     */
    private val sunLazy =
        lazy {
            name = "SunBox"
            SunView((sky as ClassicSky).atlasTexture)
        }
    val sun: SunView by sunLazy

    private val scratch = ArgbColor()
    private val sunGlowCalc = SunGlowCalc()

    private fun updateSun() {
        val sunVis = skyModel.isSunVisible()
        sun.isVisible = sunVis
        if (!sunVis) return

        // position
        val sunPos = skyModel.sunPosition(Point())
        sun.x = sunPos.coords[0]
        sun.y = sunPos.coords[1]

        // size
        val sz = skyModel.sunSize()
        // A sunSize of 132 gives a scale of 2. Changes of 0.01 or less are left unapplied.
        val scale = sz / 66f
        if (abs(sun.scaleX - scale) > 0.01) {
            sun.scaleX = scale
            sun.scaleY = scale
        }

        updateSunScale()
        updateSunColor()
    }

    private fun updateSunScale() {
        val altitude = landscapeContext.sunState.sun
            .position()
            .horizon
            .altitude
        val crownFactor = 0.6f

        val crown = sun.crown
        // The crown scale is the glow curve at the horizon altitude times 1.2.
        val scale = sunGlowCalc.evaluate(altitude.toFloat()) * crownFactor * 2
        crown.scaleX = scale
        crown.scaleY = scale
    }

    private fun updateSunColor() {
        val baseColor = skyModel.sunColor()
        val sunBodyPosition = skyModel.sunPosition(Point())

        // Samples the sky color at the sun's y. An alpha of 0 gives no sky tint; any other alpha
        // is passed through fadeFactor first.
        val daytimeSample = skyModel.colors().sampleAt(sunBodyPosition.coords[1], scratch)
        val daytimeFactor = daytimeSample.alpha
        val skyColor =
            if (daytimeFactor == 0f) {
                0
            } else {
                val a = SkyModel.fadeFactor(daytimeFactor)
                ColorMath.withAlpha(daytimeSample.color, a)
            }

        val c =
            (stage ?: error("Required value was null.")).pivot
                .also { ColorTransforms.setTint(it, baseColor, skyColor) }
        sun.back.colorTransform = c
        sun.crown.colorTransform = c

        // A sunAlpha of 1 gives 0.9 and a sunAlpha of 0 gives 0.1, so the back disc never fully
        // disappears.
        sun.back.alpha = skyModel.sunAlpha() * 0.80f + 0.1f
        sun.crown.alpha = skyModel.sunAlpha()
    }

    override fun onSkyModelDelta(e: Event) {
        val d = e.data as SkyModelDelta
        if (d.all || d.changed != null || d.sunChanged) invalidate()
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        if (sun.parent == null) addChild(sun)
        invalidate()
    }

    override fun onValidate() {
        updateSun()
    }
}
