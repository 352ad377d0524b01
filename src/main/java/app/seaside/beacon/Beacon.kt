/*
 * Draws a light beam beside the beacon body while the landscape's lamps are on, building it from
 * the lamp and ray child sprites and disposing it when the lamps go off. Attaching runs refresh
 * and registers a ticker listener that advances the beam each frame; detaching unregisters it and
 * disposes the beam. Light or full context changes re-sync the beam and recolor body and beam by
 * sea distance, and layout re-positions the beam relative to the body.
 */
package app.seaside.beacon

import app.geometry.ActorComponent
import app.light.LightBeam
import kotlin.random.Random
import app.thunder.LandscapeContextDelta
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

class Beacon : ActorComponent("beacon_mc") {
    private var light: LightBeam? = null
    /**
     * NaN means no rotation was set, so createLight picks a random start angle in [0, 360).
     */
    private var rotation = Float.NaN

    private val tickListener = object : EventListener<Any?> {
        fun tick(l: Long) {
            val delta = this@Beacon.getContext().renderer.ticker.delta
            light?.tick(delta)
        }

        override fun onEvent(value: Any?) {
            tick((value as Number).toLong())
        }
    }

    private fun createLight(): LightBeam {
        val body = dob ?: throw IllegalStateException("Required value was null.")
        val container: DisplayObjectContainer = body.requireParent()
        val lamp = findChild("BeaconLight_Lamp") as Sprite
        val ray = findChild("BeaconLight_Ray") as Sprite
        ray.mode = 2
        val light = LightBeam(lamp, ray)
        // The beam is added to the body's parent, not to the body, so updateLightPosition must
        // place it from body.x and body.y.
        container.addChild(light)
        light.setPixelScale(getVectorScale())
        light.setRayLength(getVectorScale() * 450.0f)
        val angle = rotation
        light.setAngle(if (angle.isNaN()) Random.nextFloat() * 360.0f else angle)
        light.scaleX = 0.4f
        light.scaleY = 0.4f
        return light
    }

    private fun updateLightPosition() {
        val light = light ?: return
        val body = dob ?: throw IllegalStateException("Required value was null.")
        light.x = body.x + (getVectorScale() * 3.0f)
        light.y = body.y + (getVectorScale() * 5.0f)
    }

    private fun refresh() {
        syncLight()
        updateBodyAndLight()
    }

    private fun updateBodyAndLight() {
        val body = getContainer().getChildByName("body_mc")
        updateColorTransform(body, Sea.getDistances()[2])
        val beam = light ?: return
        val colorTransform = beam.requestColorTransform()
        getContext().computeColorTransform(colorTransform, Sea.getDistances()[0], "light")
        beam.applyColorTransform()
    }

    private fun syncLight() {
        val lampsOn = getContext().lighting.areLampsOn()
        // Returns when the beam's existence already matches the lamp state, so repeated calls
        // neither recreate nor dispose it.
        if ((light != null) == lampsOn) {
            return
        }
        if (!lampsOn) {
            light?.dispose()
            light = null
            return
        }
        light = createLight()
        updateLightPosition()
    }

    override fun onDetach() {
        getContext().renderer.ticker.onTick.remove(tickListener)
        light?.dispose()
        light = null
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.lightChanged) {
            refresh()
        }
    }

    override fun onLayout() {
        super.onLayout()
        updateLightPosition()
    }

    /**
     * Takes effect only when the next beam is created; an existing beam keeps its angle.
     */
    fun setRotation(value: Float) {
        rotation = value
    }

    override fun onAttach() {
        refresh()
        getContext().renderer.ticker.onTick.add(tickListener)
    }
}
