/*
 * Draws one glow sprite centred on the sun and keeps it in step with the sky model. When added to
 * a stage it subscribes to the sky model's change event and recomputes on every change, and it
 * unsubscribes when removed. Each recompute hides the glow unless the model reports the sun
 * visible, the sun is on screen, brightness at the sun is positive and the sun light intensity is
 * not exactly 1. Otherwise it places the sprite at the sun, scales it from an altitude curve and
 * tints it from the sun color, the color temperature and a combined intensity.
 */
package sky.celestial

import app.geometry.LandscapeView
import app.landscape.LandscapeStage
import color.ColorSpace
import color.ColorTransforms
import color.HsbColor
import rs.lib.mp.pixi.Point
import kotlin.math.min
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import skymodel.AlphaCurve
import skymodel.ScaleCurve
import base.Interpolation

/** Sun glow sprite tinted by the dynamic sky colors. */
class GlowView(
    landscapeView: LandscapeView,
) : DisplayObjectContainer() {
    private val landscape: LandscapeView = landscapeView
    private val glowSprite: RegionImage
    private val tint = HsbColor()
    private val scaleCurve = ScaleCurve()
    private val alphaCurve = AlphaCurve()

    init {
        val atlas = LandscapeStage.current().textures.skyAtlasTask.requireAtlas()
        glowSprite = RegionImage(atlas.findRegion("glow"))
        glowSprite.pivotX = glowSprite.width / 2f
        glowSprite.pivotY = glowSprite.height / 2f
        glowSprite.isVisible = false
        addChild(glowSprite)
    }

    /**
     * Turns brightness into a scale factor. Values above 0.7 become 1 and the rest are divided by
     * 0.7. A nonzero result below 0.4 is raised to 0.4, so 0.14 gives 0.2 and then 0.4, 0.49 gives
     * 0.7, and 0 stays 0.
     */
    private fun clampScale(sunIntensity: Float): Float {
        var clampedIntensity = sunIntensity
        if (clampedIntensity > 0.7) {
            clampedIntensity = 1f
        } else {
            clampedIntensity /= 0.7f
        }
        if (clampedIntensity != 0f && clampedIntensity < 0.4) clampedIntensity = 0.4f
        return clampedIntensity
    }

    private val skyModelListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(value: Event) {
                updatePosition()
            }
        }

    /**
     * Recomputes right away so the glow is correct before the first change event arrives.
     */
    override fun doStageAdded() {
        landscape.skyModel.onChange.add(skyModelListener)
        updatePosition()
    }

    /**
     * After removal updatePosition no longer runs; it needs a non-null stage and throws without
     * one.
     */
    override fun doStageRemoved() {
        landscape.skyModel.onChange.remove(skyModelListener)
    }

    private var visibleState: Boolean = true

    /**
     * The setter skips values equal to the last one stored. Because visibleState starts as true, a
     * first assignment of true does nothing.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(v) {
            if (visibleState == v) return
            visibleState = v
            super.isVisible = v
        }

    private fun updatePosition() {
        val stage = this.stage ?: error("Required value was null.")
        val actor = landscape.context
        val sky = landscape.skyModel
        var sunVis = sky.isSunVisible()
        // Whether the sun is on screen is checked only when the model already reports the sun
        // visible.
        sunVis = if (!sunVis) sunVis else landscape.sunOnScreen()
        if (!sunVis) {
            glowSprite.isVisible = false
            return
        }

        val sp = Point()
        sky.sunPosition(sp)

        // The point is moved to global coordinates to sample brightness, then moved back to local
        // coordinates for positioning.
        landscape.displayRoot.localToGlobal(sp, sp)

        // The radius is half of the sun size times the glow scale, converted to a global distance
        // before brightness is sampled.
        val sunRadius = sky.sunSize() * sky.glowScale() / 2
        val sunRadiusReal = distanceLocalToGlobal(sunRadius)
        var shadowLight = landscape.sunBrightnessAt(sp.coords[0], sp.coords[1], sunRadiusReal)
        shadowLight *= sky.sunIntensity()
        val shadowLightAdd = shadowLight > 0

        landscape.displayRoot.globalToLocal(sp, sp)

        val x = sp.coords[0]
        val y = sp.coords[1]

        val sunIntensity = actor.lighting().sunLight.intensity
        var vis = false
        // With a sun light intensity of exactly 1 the glow stays hidden. Otherwise it shows only
        // when shadowLight is positive.
        if (sunIntensity != 1f) vis = shadowLightAdd

        glowSprite.isVisible = vis
        if (!vis) return

        val altitude = sky.sunAltitude()
        var intensity = 1f
        val bright = clampScale(shadowLight)
        val colorTemperature = actor.colorTemperature.toArgb(4500f)
        // Reads the alpha byte of the color-temperature ARGB value. When that alpha is 0 the
        // coefficient stays 1.
        val ctAlpha = (colorTemperature shr 24 and 0xff).toFloat()
        var ctAlphaCoef = 1f
        if (ctAlpha > 0) {
            ctAlphaCoef = Interpolation.map(ctAlpha, 180f, 255f, 1f, 0f)
        }
        intensity *= scaleCurve.evaluate(altitude) * 0.8f * bright * ctAlphaCoef

        // This factor reaches zero once the intensity is 0.5 or more; an intensity of 0.25 gives
        // 0.5.
        intensity *= (1f - min(1f, sunIntensity * 2))
        // Sets a floor of 0.1: a sunAlpha of 0 leaves 0.1 of the intensity and a sunAlpha of 1
        // leaves all of it.
        intensity *= 0.1f + 0.9f * sky.sunAlpha()
        val alpha = alphaCurve.evaluate(altitude)
        val scale = alpha * sky.glowScale()
        // Both axes use the altitude alpha curve times the glow scale times 15.
        glowSprite.scaleX = scale * 15
        glowSprite.scaleY = alpha * sky.glowScale() * 15

        glowSprite.x = x
        glowSprite.y = y

        ColorSpace.argbToHsb(sky.sunColor(), tint)
        // An intensity of 0.25 halves the tint brightness.
        tint.brightness *= (1f - sunIntensity * 2)
        val color = ColorSpace.hsbToArgb(tint)
        // The stage's pivot object is filled in by setTint and then assigned as the sprite's color
        // transform.
        val c =
            stage.pivot
                .also { ColorTransforms.setTint(it, color, colorTemperature, intensity) }
        glowSprite.colorTransform = c
    }
}
