/*
 * Runs one boat's crossing of a sea lane. onInit wraps the "Cutter" child sprite in a Boat, adds
 * it to the lane container picked by index and registers a ticker listener; launch then places the
 * boat at a random depth and drives it with an ActorScript from one side to the other. The
 * listener advances the script each frame and throws if launch has not yet set it. When the script
 * ends uncancelled, the parent CuttersPart is told so it can dispose the cutter; detaching frees
 * the motor sound loop, the listener and the script.
 */
package app.seaside.beacon

import app.geometry.ActorComponent
import math.MathUtil
import kotlin.random.Random
import ma.Script
import app.sound.SoundChannel
import app.sound.SoundPlayer
import app.thunder.LandscapeContextDelta
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Sprite

class Cutter(private val index: Int) : ActorComponent() {
    private lateinit var boat: Boat
    private var script: Script? = null
    private lateinit var motorSoundLoop: SoundChannel

    private val onCutterDone = object : Script.Listener {
        override fun onScriptDone(s: Script) {
            val current = script ?: throw IllegalStateException("Required value was null.")
            // A cancelled script does not report completion to the parent.
            if (current.isCancelled) return
            (this@Cutter.parent as CuttersPart).onCutterDone(this@Cutter)
        }
    }

    fun getBoat(): Boat = boat

    private fun randomDirection(): Float {
        val r = MathUtil.randomRange(5.0f, 10.0f)
        // Left or right with equal chance; r = 7 gives speed -7 or 7 before scaling.
        return if (Random.nextFloat() < 0.5) -r else r
    }

    private fun updateSnow() {
        val body = dob ?: throw IllegalStateException("Required value was null.")
        updateColorTransformAtZ(body, getBoat().worldZ, "snow")
    }

    private val tickListener = object : EventListener<Any?> {
        fun tick(value: Long) {
            val delta = this@Cutter.getContext().renderer.ticker.delta
            val current = script ?: throw IllegalStateException("Required value was null.")
            current.tick(delta)
        }

        override fun onEvent(value: Any?) {
            tick((value as Number).toLong())
        }
    }

    override fun onDetach() {
        motorSoundLoop.dispose()
        getContext().renderer.ticker.onTick.remove(tickListener)
        script?.dispose()
        script = null
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.lightChanged) {
            updateSnow()
        }
    }

    override fun onPlayChange(play: Boolean) {
        script?.setPlay(play)
    }

    fun launch(randomStart: Boolean = false) {
        val scale = getVectorScale()
        val shape = Sea.lanes[index]
        val z = MathUtil.randomRange(shape.minZ, shape.maxZ)
        getBoat().worldZ = z
        getBoat().reflectZ()
        getBoat().setSpeed(randomDirection() * scale)
        updateSnow()
        getBoat().worldY = Sea.waterY * scale
        val actorScript = ActorScript(getBoat())
        script = actorScript
        // Start and finish lie 100 scaled units beyond the lane ends, so the boat enters and
        // leaves outside the lane.
        val margin = 100 * scale
        actorScript.setPlay(isPlay())
        actorScript.startX = (shape.leftX * scale) - margin
        actorScript.finishX = (shape.rightX * scale) + margin
        actorScript.visibleLeft = getLandscapeView().getVisibleLeft()
        actorScript.visibleWidth = getLandscapeView().getVisibleWidth()
        actorScript.margin = margin
        val nearZ = Sea.lanes[0].minZ
        // Speed falls with the square of depth relative to the nearest lane's minZ; z at twice
        // nearZ gives 0.25 * 0.5 = 0.125.
        actorScript.speedFactor = ((nearZ * nearZ) / (z * z)) * 0.5f
        actorScript.sound = motorSoundLoop
        // randomStart places the boat anywhere along its path; otherwise it enters from the side
        // matching its direction, startX when moving right and finishX when moving left.
        val startScreenX = if (randomStart) {
            MathUtil.randomRange(actorScript.startX, actorScript.finishX)
        } else {
            if (getBoat().vx > 0.0f) actorScript.startX else actorScript.finishX
        }
        getBoat().screenX = startScreenX
        actorScript.onFinish = onCutterDone
        actorScript.start()
    }

    override fun onInit() {
        motorSoundLoop = SoundPlayer.createLoop(getSoundManager(), "core/cutter_loop.ogg")
        val cuttersPart = parent as CuttersPart
        val container = cuttersPart.getSea().getLaneContainers()[index]
        // Without this sprite, boat and dob stay unset and no listener is added; CuttersPart
        // checks dob to drop such a cutter.
        val image = getChild("Cutter") as Sprite? ?: return
        boat = Boat(image)
        getBoat().scale = 3.5f
        getBoat().projector = cuttersPart.getSea().getProjector()
        container.addChild(getBoat())
        contentDob = getBoat()
        dob = getBoat()
        getContext().renderer.ticker.onTick.add(tickListener)
    }
}
