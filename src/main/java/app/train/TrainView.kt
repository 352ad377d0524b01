package app.train

import app.geometry.LandscapeView
import app.landscape.LandscapeStage
import app.landscape.LandscapeTextures
import app.thunder.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * One car of a train (a locomotive or a carriage): its display object with optional "frontPart",
 * "rearPart", "leftWheel" and "rightWheel" children. It is ticked while on stage; the train calls
 * its hooks when it starts, when colours or wind change and at the station.
 */
abstract class TrainView(val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {
    var frontPart: DisplayObject? = null
    var rearPart: DisplayObject? = null
    var leftWheel: DisplayObject? = null
    var rightWheel: DisplayObject? = null

    /**
     * Wheel turn (radians) per px travelled: 1 / wheel radius.
     */
    var wheelRotationFactor = 1 / 16f
    var frontOffset = 0f
    var rearOffset = 0f

    /**
     * Finds the named parts among the container's children.
     */
    fun setupParts(container: DisplayObjectContainer) {
        frontPart = container.getChildByNameOrNull("frontPart")
        rearPart = container.getChildByNameOrNull("rearPart")
        // Wheels may sit deeper in the art, so they are searched recursively. The front and rear
        // parts are looked up only among direct children.
        leftWheel = container.getChildByNameOrNullRecursive("leftWheel")
        rightWheel = container.getChildByNameOrNullRecursive("rightWheel")
    }

    /**
     * Finds the parts and puts the front and rear parts at their offsets.
     */
    fun attachTo(container: DisplayObjectContainer) {
        setupParts(container)
        // A part the art lacks stays null and is skipped.
        frontPart?.x = frontOffset
        rearPart?.x = rearOffset
    }

    /**
     * Shows the doorways (if the car has any) while the train's doors are open.
     */
    fun updateDoors() {
        // A car without a "body" container has no doorways, and nothing changes.
        val body = container.getChildByNameOrNull("body") as? DisplayObjectContainer ?: return
        body.getChildByNameOrNull("leftDoorway")?.isVisible = train.isDoorOpen
        body.getChildByNameOrNull("rightDoorway")?.isVisible = train.isDoorOpen
    }

    /**
     * Panned by the whole train's position, not this car's.
     */
    fun playSound(name: String, volume: Float) = train.playSound(name, volume)

    open fun playReaction() {
    }

    /**
     * Called when the train starts and on every light change in the landscape context.
     */
    abstract fun applyColors()

    /**
     * These hooks are empty by default; each car overrides the ones it needs.
     */
    open fun onStart() {
    }

    open fun updateWind(delta: LandscapeContextDelta) {
    }

    open fun updateStopPoint() {
    }
}

/**
 * Looks only among direct children, like getChildByNameOrNull.
 */
fun DisplayObjectContainer.firstOrNullWithName(name: String): DisplayObject? = getChildByNameOrNull(name)

/**
 * The landscape stage's shared textures.
 */
fun Renderer.getResources(): LandscapeTextures = (stage as LandscapeStage).textures
