/*
 * Builds and drives one plane in the runway scene. doAttachDob creates the plane's display object
 * from the planes sprite tree by symbolId, wraps it in a PhysicsActor, adds it to the planes
 * container and caches its named parts. doStart adds a tick listener to the stage ticker that
 * advances the actor and any attached Script each frame, and doDispose removes it and disposes the
 * script. refreshLights recolors the body parts for the current ambient light and shows the night
 * lights; it runs on attach, on every flip of the actor and on landscape updates that report a
 * light change.
 */
package airport.runaway

import app.geometry.ActorComponent
import app.thunder.Actor
import app.thunder.LandscapeContextDelta
import ma.Script
import color.ColorTransforms
import r6.Callback
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.Sprite
import y7.Clock
import debug.DebugFlags

class PlaneSymbolPart(private val symbolId: String): ActorComponent() {

    lateinit var actor: PhysicsActor
        private set

    private var script: Script? = null

    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    var extraPart: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite
    /**
     * Registered on actor.onFlipX in doAttachDob, so the wing light color follows each flip.
     */
    private val flipXHandler = Callback {
        refreshLights()
    }


    /**
     * Recurses through every container under parent, so labels nested at any depth get scaleX 1
     * when the actor is flipped and -1 otherwise.
     */
    private fun updateLabels(parent: DisplayObjectContainer) {
        for (kid in parent.children) {
            if (kid.name == "label") kid.scaleX = if (actor.isFlipX) 1f else -1f
            if (kid.name == "tailLabel") {
                val tailLabel = kid as DisplayObjectContainer
                // falls back to the tail label itself when it has no inner "label"
                (tailLabel.getChildByNameOrNull("label") ?: tailLabel).scaleX = if (actor.isFlipX) 1f else -1f
            }
            if (kid is DisplayObjectContainer) updateLabels(kid)
        }
    }

    /**
     * Added to the stage ticker in doStart and removed in doDispose; tick takes the frame step
     * from the ticker's deltaMs rather than from the event value.
     */
    private inner class PlaneTickListener: EventListener<Any> {
        override fun onEvent(value: Any) {
            tick((value as Number).toLong())
        }

        fun tick(elapsedMs: Long) {
            val dt = context().stage.ticker.deltaMs

            if (!DebugFlags.isTesting) {
                // Runs every frame, day or night, and overrides the visibility that refreshLights
                // set; e.g. Clock.now() 12030 with timeScale 1 gives 30, under 50, so the light
                // shows. This step is skipped when testing.
                val light = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
                // blinks during the first 50 ms of every second
                light.isVisible = Clock.now().toDouble() / DebugFlags.timeScale % 1000 < 50.0
            }

            // The actor advances before the script, so the script ticks on the already-moved
            // actor.
            actor.tick(dt)
            script?.tick(dt)
        }
    }

    private val tickListener = PlaneTickListener()
    /**
     * Requires this part's grandparent to be the PlanesPart; the cast throws otherwise.
     */
    val planesPart: PlanesPart
        get() = requireParent().parent as PlanesPart

    /**
     * Clears the script after disposing it, so a later setScript does not dispose it a second
     * time.
     */
    override fun doDispose() {
        context().stage.ticker.onTick.remove(tickListener)
        script?.dispose()
        script = null
    }

    override fun doStart() {
        context().stage.ticker.onTick.add(tickListener)

    }

    val isBoing1: Boolean get() = symbolId == "Boing1"

    fun getView() = landscapeView

    override fun doAttachDob() {
        val planesPart = checkNotNull(parent).parent as PlanesPart
        val sprites = planesPart.getSpriteTree() ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = sprites.createFromName(symbolId)
        // On a missing symbol, logs and returns without setting actor, dob or any cached part.
        if (dob == null) {
            severe("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        val actor = PhysicsActor(dob)
        this.actor = actor
        actor.data = this
        val dobc = dob as DisplayObjectContainer
        this.dob = dob

        // body_mc and closeWingLight_mc are cast to non-null and must exist in the symbol; top,
        // topLight, tailSpot and cabinLight may be absent.
        body = sprites.loadChild(dobc, "body_mc") as Sprite
        top = sprites.loadChild(dobc, "top")
        topLight = sprites.loadChild(dobc, "topLight_mc")
        tailSpot = sprites.loadChild(dobc, "tailSpot_mc")
        cabinLight = sprites.loadChild(dobc, "cabinLight_mc") as Sprite?

        closeWingLight = sprites.loadChild(dobc, "closeWingLight_mc") as Sprite
        // Toggles the current visibility of topLight_mc, which must exist.
        val topLight = checkNotNull(sprites.loadChild(dobc, "topLight_mc"))
        topLight.isVisible = !topLight.isVisible

        // The actor's width is taken from the body sprite alone.
        val w = body.width
        actor.width = w

        planesPart.getContainer().addChild(actor)
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false

        actor.onFlipX.add(flipXHandler)
        refreshLights()
    }

    override fun doDetachDob() {
        // Throws when attach ended before dob was set.
        val dob = this.dob ?: throw IllegalStateException("Required value was null.")
        checkNotNull(dob.parent).removeChild(dob)
    }


    override fun doUpdate(delta: LandscapeContextDelta) {
        if (delta.all || delta.lightChanged) {
            refreshLights()
        }
    }

    /**
     * Pauses or resumes the script along with this part's active state.
     */
    override fun doSetActive(value: Boolean) {
        script?.setPlay(value)
    }

    fun applySkin() {
        val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            updateLabels(skin)
        }
    }

    /**
     * Disposes any previous script, then starts the new one in the same play state as this part.
     */
    fun setScript(script: Script) {
        this.script?.dispose()
        this.script = script
        script.setPlay(isPlay())
        script.start()
    }

    fun refreshLights() {
        // actor and closeWingLight are lateinit and only set in doAttachDob, so calls before
        // attach return before touching them.
        if (!isAttached) return
        val isNight = context().time.isNight()
        val content = (actor.content) as DisplayObjectContainer
        // The same density of 200 is passed to every color transform below.
        val matrixDensity = 200f

        updateColorTransform(body, matrixDensity)
        top?.let { updateColorTransform(it, matrixDensity) }
        extraPart?.let { updateColorTransform(it, matrixDensity) }
        content.getChildByNameOrNull("skin")?.let { updateColorTransform(it, matrixDensity) }

        // The ambient light transform; the call below fills it.
        val ambientColorTransform = ColorTransforms.create()
        Actor.computeColorTransform(context(), ambientColorTransform, matrixDensity, "light")

        // Shown only at night, and then tinted with the ambient light transform.
        topLight?.let {
            it.isVisible = isNight
            if(isNight) {
                DisplayUtil.setColorTransformRecursive(it, ambientColorTransform)
            }
        }
        // The tail spot container shows at night, but its light_mc and mask_mc children are hidden
        // on every refresh; both must exist.
        tailSpot?.let {
            it.isVisible = isNight
            val tailSpot = it as DisplayObjectContainer
            val light = checkNotNull(tailSpot.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(tailSpot.getChildByNameOrNull("mask_mc"))

            light.isVisible = false
            mask.isVisible = false
        }

        // Lit at night with the part color for the light key.
        cabinLight?.let {
            it.isVisible = isNight
            if(isNight) {
                applyPartColor(it, matrixDensity, "light")
            }
        }

        closeWingLight.isVisible = isNight
        // green when not flipped, red when flipped
        val closeWingLightColorTransformHex = if (!actor.isFlipX) {
            0x00ff00
        } else {
            0xff0000
        }
        // A second transform, tinted and then multiplied by the ambient light.
        val closeWingLightColorTransform = ColorTransforms.create()
        ColorTransforms.tint(closeWingLightColorTransform, closeWingLightColorTransformHex)
        ColorTransforms.concat(closeWingLightColorTransform, ambientColorTransform)
        DisplayUtil.setColorTransformRecursive(closeWingLight, closeWingLightColorTransform)
    }
}
