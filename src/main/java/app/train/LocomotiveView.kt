/*
 * Draws a diesel locomotive and supplies its engine loop and horn names and volumes to
 * TrainSoundView. At construction it finds its body, glass, colour and top parts by name, puts the
 * engineer first in the child order and adds the headlight last. applyColors relights the body and
 * glass for the locomotive's depth and shows the headlight only in the dark.
 */
package app.train

import app.color.createColorTransform
import app.color.multiplyTransforms
import app.color.setTransformBlend
import app.color.setTransformTint
import app.geometry.LandscapeView
import app.man.Man
import app.thunder.updateLightTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle

class LocomotiveView(train: Train, landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, engineer: Man, private val headlight: DisplayObject) : TrainSoundView(train, landscapeView, locoContainer) {
    private val hornSound = "train/diesel_horn"
    private val hornVolume = 2.0f
    private val engineLoopSound = "train/diesel_engine_loop.ogg"
    private val engineLoopVolume = 0.2f

    private val bodyContainer: DisplayObjectContainer
    private val glassContainer: DisplayObjectContainer
    private val color1Container: DisplayObjectContainer
    private val color2Container: DisplayObjectContainer
    private val topContainer: DisplayObjectContainer

    private val bodyColorTransform = createColorTransform()
    private val lightColorTransform = createColorTransform()
    private val tintTransform = createColorTransform()

    init {
        // Lookups are cast to non-null containers, so a missing named part makes construction
        // throw.
        bodyContainer = locoContainer.firstOrNullWithName("body") as DisplayObjectContainer
        glassContainer = locoContainer.firstOrNullWithName("glass") as DisplayObjectContainer
        color1Container = bodyContainer.firstOrNullWithName("color1") as DisplayObjectContainer
        color2Container = bodyContainer.firstOrNullWithName("color2") as DisplayObjectContainer
        topContainer = bodyContainer.firstOrNullWithName("top") as DisplayObjectContainer
        val scale = landscapeView.vectorScale
        width = 456.7F * scale
        topContainer.setColorLight(0x888888)
        color1Container.setColorLight(0x95392C)
        color2Container.alpha = 0.5F
        // Index 0 puts the engineer first in the child order, before the body and glass.
        engineer.let {
            it.autodispose = true
            locoContainer.addChildAt(it, 0)
            it.x = 45 * scale
            it.y = -64 * scale
        }
        // Added last, the headlight comes after every other child; its zero-size hit rectangle
        // gives it no hit area.
        headlight.let {
            it.x = 17 * scale
            it.y = -47 * scale
            it.name = "head_light"
            it.hitRect = Rectangle(0f, 0f, 0f, 0f)
            locoContainer.addChild(it)
        }
    }

    override fun engineSoundName(): String {
        return engineLoopSound
    }

    override fun hornSoundName(): String {
        return hornSound
    }

    override fun hornSoundVolume(): Float {
        return hornVolume
    }

    override fun engineSoundVolume(): Float {
        return engineLoopVolume
    }

    override fun applyColors() {
        // Skips relighting while the locomotive is not attached to a stage.
        if (stage == null) return
        val d = this.worldZ / this.landscapeView.projector.focalLength
        context.updateLightTransform(bodyColorTransform, d)
        context.updateLightTransform(lightColorTransform, d, "light")
        bodyContainer.setColorTransform(bodyColorTransform)
        // When dark the glass gets the tint at 0.5, otherwise the blend at 0.8. Either is
        // multiplied by the light transform into the glass container's own transform between
        // request and apply.
        val transform = glassContainer.requestColorTransform()
        if (context.lighting.isDark()) {
            setTransformTint(tintTransform, 0x8C7F41, 0.5f)
            multiplyTransforms(tintTransform, lightColorTransform, transform)
        } else {
            setTransformBlend(tintTransform, 0x73898C, 0.8f)
            multiplyTransforms(tintTransform, lightColorTransform, transform)
        }
        glassContainer.applyColorTransform()

        // Headlight visibility follows darkness on each call, and its light transform is refreshed
        // only while it is shown.
        headlight.isVisible = context.lighting.isDark()
        if (headlight.isVisible) {
            val t = headlight.requestColorTransform()
            context.updateLightTransform(t, d, "light")
            headlight.applyColorTransform()
        }
    }
}
