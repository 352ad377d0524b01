/*
 * Controls how a decorated tree looks as day turns to night. At construction it gives each ball
 * group a random palette color, sets up a garland controller, and subscribes to context changes
 * and to being added to the stage. All of these lead to updateColors. It reads the context's night
 * flag and starts or stops a ticker when that flag changes. It then computes the "light" and
 * "ground" transforms at the current distance and applies them to the background, branches, stars,
 * balls and garland. Each tick during the night flips enabled, so the night star blinks; dispose
 * stops the ticker and detaches what init registered.
 */
package newyear

import app.geometry.LandscapeView
import app.thunder.LandscapeContextDelta
import rs.lib.mp.pixi.Point
import color.ColorTransforms
import garland.GarlandController
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsEvent
import ui.layout.Ticker
import util.RandomSource
import naming.NameHasher

class NewyearTreeController(landscapeView: LandscapeView, container: DisplayObjectContainer) {
    companion object {
        /**
         * Palette for tintBalls, which picks one entry per ball group uniformly at random; its
         * size bounds the random index.
         */
        private val ballColors = intArrayOf(
            0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff
        )
    }

    /**
     * Last night state seen by updateColors, so the ticker is started or stopped only when that
     * state actually changes.
     */
    private var lightOn = false
    private val landscape = landscapeView
    private val container = container
    /**
     * Stays NaN until setDistance is called, and is passed unchanged into every color
     * computation.
     */
    private var distance = Float.NaN
    /**
     * Flipped on every tick; starNight shows only while it and the night flag are both true, which
     * makes the star blink at the ticker period.
     */
    private var enabled = true
    private val lightColor = ColorTransforms.create()
    private val tintColor = ColorTransforms.create()
    /**
     * Holds the context's "light" transform, used for the night star and the garland, and
     * multiplied into tintColor at night.
     */
    private val glowTransform = ColorTransforms.create()
    private var ticker = Ticker(1000L)

    /**
     * Recomputes colors when the container joins the stage, so it never shows stale colors from
     * before it was attached.
     */
    private val onAddedListener: () -> Unit = { updateColors() }

    private val onRemovedListener: () -> Unit = { }

    private val contextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Assumes every onChange payload is a LandscapeContextDelta; any other payload makes
            // this cast throw ClassCastException.
            val delta = value.data as LandscapeContextDelta
            if (delta.all || delta.lightChanged) {
                updateColors()
            }
        }
    }

    // Each tick toggles the night star and plays the switch sound
    private val tickListener = object : Ticker.Listener {
        override fun onTick(e: RsEvent) {
            playLightSwitchSound()
            enabled = !enabled
            updateColors()
        }
    }

    /**
     * Property initializers run in textual order before the init block below, so these named
     * children are resolved before init uses ballsFront and ballsBack.
     */
    private val background: DisplayObject = container.getChildByName("background")
    private val branches: DisplayObject = container.getChildByName("branches")
    private val starDay: DisplayObject = container.getChildByName("starDay")
    private val starNight: DisplayObject = container.getChildByName("starNight")
    private val ballsFront: DisplayObjectContainer = container.getChildByName("ballsFront") as DisplayObjectContainer
    private val ballsBack: DisplayObjectContainer = container.getChildByName("ballsBack") as DisplayObjectContainer
    private var garland: GarlandController

    init {
        container.name = "newyearTree"
        // Runs once, so each ball group keeps its random color for the controller's lifetime.
        tintBallGroups()
        val garlandContainer = container.getChildByName("garland") as DisplayObjectContainer
        val actor = landscapeView.getContext()
        val garland = GarlandController(garlandContainer, actor.renderer.clock)
        garland.setNewYear(actor.newYear)
        garland.brightness = 0.9f
        // One cycle is 7.5e3 × 2 = 15000 in the clock's units.
        garland.cycleDuration = 7.5e3f * 2
        garland.setMode(4)
        this.garland = garland
        // Paired with removeListener in dispose; without that call the context keeps this
        // controller alive and keeps calling updateColors.
        actor.onChange.addListener(contextListener)
        container.getOnAddedToStage().add(onAddedListener)
        container.getOnRemovedFromStage().add(onRemovedListener)
        container.isInteractive = false
    }

    private fun playLightSwitchSound() {
        val player = landscape.getContext().getSoundPlayer() ?: return
        val origin = Point(0f, 0f)
        val global = container.localToGlobal(origin)
        // checkNotNull throws IllegalStateException if the landscape has no display root when a
        // tick fires.
        val landscapePoint = checkNotNull(landscape.displayRoot).globalToLocal(global)
        // Stereo pan from the tree's horizontal position, in -1..1
        val pan = ((landscapePoint.coords()[0] - landscape.getVisibleLeft()) / landscape.getVisibleWidth()) * 2 - 1
        player.play("core/light_switch_1", 0.1f, pan, 0)
    }

    private fun tintBallGroups() {
        tintBalls(ballsFront)
        tintBalls(ballsBack)
    }

    private fun tintBalls(balls: DisplayObjectContainer) {
        // Every direct child is cast to a container group; a child that is not one throws
        // ClassCastException.
        for (i in 0 until balls.children.size) {
            val group = balls.getChildAt(i) as DisplayObjectContainer
            val colorHash = NameHasher.hash("color")
            val list = group.children
            // Takes the first child whose name hash matches "color"; a group without one is
            // skipped and stays untinted.
            var color: DisplayObject? = null
            for (child in list) {
                if (child.nameHash == colorHash) {
                    color = child
                    break
                }
            }
            if (color == null) continue
            val colorT = color.requestColorTransform()
            // Scales the fraction by the palette size and truncates it, e.g. 0.5 × 9 = 4.5 gives
            // index 4.
            val index = (ballColors.size * RandomSource.nextFraction()).toInt()
            ColorTransforms.setColor(colorT, ballColors[index])
            color.applyColorTransform()
        }
    }

    private fun updateColors() {
        val on = landscape.getContext().time.isNight()
        if (lightOn != on) {
            lightOn = on
            if (on) {
                // The ticker is tied to the container and fires tickListener until updateColors
                // sees day or dispose runs.
                ticker.start(container, tickListener)
            } else {
                ticker.stop()
            }
        }
        landscape.getContext().computeColorTransform(glowTransform, distance, "light")
        landscape.getContext().computeColorTransform(lightColor, distance, "ground")
        // At night, branches and balls share tintColor, which is a fixed color multiplied by
        // glowTransform and written back into tintColor. By day they reuse lightColor.
        val groupColor = if(on){
            ColorTransforms.setColor(tintColor, 0x707070)
            ColorTransforms.multiply(tintColor, glowTransform, tintColor)
            tintColor
        } else lightColor
        background.setColorTransform(lightColor)
        branches.setColorTransform(groupColor)
        starDay.setColorTransform(lightColor)
        starNight.isVisible = on && enabled
        if(on && enabled) {
            starNight.setColorTransform(glowTransform)
        }
        ballsFront.setColorTransform(groupColor)
        ballsBack.setColorTransform(groupColor)
        // The garland gets the same glow transform and night flag, so its lights follow the tree's
        // state.
        garland.updateLight(glowTransform, on)
    }

    fun dispose() {
        // Stops the ticker only if night had started it; resetting lightOn keeps a later
        // updateColors consistent.
        if (lightOn) {
            ticker.stop()
            lightOn = false
        }
        garland.dispose()
        landscape.getContext().onChange.removeListener(contextListener)
        container.getOnAddedToStage().remove(onAddedListener)
        container.getOnRemovedFromStage().remove(onRemovedListener)
    }

    /**
     * Colors are not recomputed here; the new distance takes effect at the next updateColors call.
     */
    fun setDistance(value: Float) {
        distance = value
    }

    fun setGarlandPlaying(playing: Boolean) {
        garland.setPlaying(playing)
    }
}
