/*
 * Shows a tappable egg symbol in the landscape and keeps it in step with its Egg model. Visibility
 * follows egg.isFound and whether the view context is enabled, both at creation and whenever the
 * egg changes. A tap marks the egg found, hides it and rings a bell panned by screen position.
 * Season or weather changes in the view context recompute its color transform, and doDispose
 * removes the egg, tap and context listeners added in init.
 */
package app.eggs

import device.DeviceInfo
import app.geometry.LandscapeView
import app.landscape.LandscapeStage
import rs.lib.mp.pixi.Point
import app.thunder.LandscapeContextDelta
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsEvent
import ui.layout.Tapper
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.pelsaLix.Egg

open class EggActor(
    val egg: Egg,
    landscapeView: LandscapeView,
) : LandscapeActor(
    landscapeView,
    checkNotNull(LandscapeStage.current().textures.egg.spriteTree).findDisplayObject("EasterEggSymbol")
) {
    private val tapper = Tapper()
    /**
     * These lookups run during construction and expect the symbol to have children named
     * colorLayer, spots and outline.
     */
    private val colorLayer: DisplayObject = container.getChildByName("colorLayer")
    private val spotsLayer: DisplayObject = container.getChildByName("spots")
    private val outlineLayer: DisplayObject = container.getChildByName("outline")

    private val onChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Same rule as in init: a found egg stays hidden even while the context is enabled.
            isVisible = !egg.isFound && landscapeView.viewContext.isEnabled()
        }
    }

    private val tapListener = object : Tapper.Listener {
        override fun onTap(e: RsEvent) {
            egg.isFound = true
            this@EggActor.isVisible = false
            playBellSound()
        }
    }

    private val contextListener = object : EventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            if (isDisposed) return
            // The event data must be a LandscapeContextDelta, or the cast throws
            // ClassCastException.
            val delta = value.data as LandscapeContextDelta
            if (delta.seasonChanged || delta.weatherChanged) {
                refreshEggColor()
            }
        }
    }

    init {
        name = "egg"
        autodispose = true
        // 160 dp times 0.3, so at dpScale 2 the egg is 96 by 96 pixels.
        val size = (DeviceInfo.dpScale * 160 * 0.3F).toInt()
        autoSizeAndHitArea(size, size)
        egg.onChange.add(onChangeListener)
        colorLayer.setColorLight(egg.color)
        spotsLayer.isVisible = egg.spotsVisible
        spotsLayer.setColorLight(egg.spotColor)
        outlineLayer.isVisible = false

        val viewContext = landscapeView.viewContext
        this.isVisible = !egg.isFound && viewContext.isEnabled()
        tapper.add(this, tapListener)
        isInteractive = true
        viewContext.onChange.add(contextListener)
    }

    private fun playBellSound() {
        // Without a sound player the tap only hides the egg.
        val player = landscapeView.viewContext.soundPlayer ?: return
        // Stereo pan from the actor's horizontal screen position, -1..1
        val panValue = screenX / landscapeView.landscapeWidth * 2 - 1
        player.play("core/bike_bell-01", 1f, panValue, 0)
    }

    private fun refreshEggColor() {
        val colorTransform = requestColorTransform()
        // Fills the requested transform for the actor's distance, then applies it to the display.
        landscapeView.viewContext.computeTransform(colorTransform, distanceMeters)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Color is set once on stage entry. After that, only season or weather deltas refresh it.
        refreshEggColor()
    }

    override fun doDispose() {
        egg.onChange.remove(onChangeListener)
        tapper.dispose()
        landscapeView.viewContext.onChange.remove(contextListener)
        super.doDispose()
    }

    /**
     * Converts a point in landscape vector units into parent's coordinates. It scales the point,
     * maps it from the display root to global space, then into parent's local space. For example,
     * at scale 2, (10, 5) becomes (20, 10) in root space.
     */
    fun updateWorldPosition(parent: DisplayObjectContainer, px: Float, py: Float) {
        val scale = this.landscapeVectorScale
        val position = Point(px * scale, py * scale)
        val root = checkNotNull(this.landscapeView.displayRoot)
        root.localToGlobal(position, position)
        parent.globalToLocal(position, position)
        worldX = position.x
        worldY = position.y
    }
}
