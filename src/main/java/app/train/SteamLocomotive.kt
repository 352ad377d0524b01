/*
 * Steam-locomotive view that arranges the armature, engineer and headlight inside the locomotive
 * container, and drives wheel rotation and armature speed from the train's horizontal speed. It
 * also manages a smoke and a steam puff emitter. Both emitters are built only in updateStopPoint,
 * which also subscribes steamListener to the train's stop changes. doPlayChange, updateWind, tick
 * and applyColors read steam without a guard, so they rely on updateStopPoint having run first.
 * Steam bursts at full intensity when the train stops and fades out in tick once it moves again.
 * applyColors tints every part with one distance-based color transform.
 */
package app.train

import app.geometry.LandscapeView
import app.thunder.Actor
import app.thunder.LandscapeContextDelta
import color.ColorTransforms
import app.man.Man
import motion.Directions
import base.Range
import naming.NameHasher
import particles.Puff
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import skeleton.Armature

class SteamLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    private val locoContainer: DisplayObjectContainer,
    private var armature: Armature,
    engineer: Man,
    private val headlight: DisplayObject
) : TrainSoundView(train, landscapeView, locoContainer) {
    lateinit var smoke: Puff
        private set
    private lateinit var steam: Puff
    override fun hornSoundVolume() = 1.0f
    override fun engineSoundName() = "train/steam_engine_loop.ogg"
    override fun engineSoundVolume() = 0.09f
    override fun hornSoundName() = "train/train_horn_01"
    /**
     * These child lookups run once at construction by name hash; a missing child makes the cast of
     * null throw.
     */
    private val bodyContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("locomotive_body") } as DisplayObjectContainer
    private val colorContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("lokomotiv_color") } as DisplayObjectContainer
    private val tenderBlackContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("tender_black") } as DisplayObjectContainer
    private val tenderColorContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("tender_color") } as DisplayObjectContainer
    private val topContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("top") } as DisplayObjectContainer
    private val wheelContainer = locoContainer.children.find { it.nameHash == NameHasher.hash("wheel3") } as DisplayObjectContainer
    private val distanceCt = ColorTransforms.create()
    /**
     * Assigned in init from the wheel container's child named rotatedPart, and turned together
     * with the wheels in tick.
     */
    private var rotatedPartContainer: DisplayObjectContainer

    init {
        armature.animation.play("default")
        armature.animation.speed = 1f

        val s = landscapeView.vectorScale

        val armatureSprite = armature.getDisplayObject()
        armatureSprite.x = -25.8f * s
        armatureSprite.y = -157.35f * s
        // Index size - 1 places the armature just below the container's current last child.
        locoContainer.addChildAt(armatureSprite, locoContainer.children.size - 1)

        // These offsets and the positions below are authored values multiplied by the landscape
        // vector scale, so a scale of 2 doubles each of them.
        frontOffset = 18.725f * s
        rearOffset = 471f * s

        attachTo(locoContainer)

        rotatedPartContainer = wheelContainer.children.find {
            it.nameHash == NameHasher.hash("rotatedPart")
        } as DisplayObjectContainer

        engineer.autodispose = true
        // Index 0 draws the engineer behind all parts already in the container.
        this.locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * s
        engineer.y = -65 * s

        this.headlight.x = 30 * s
        this.headlight.y = -74 * s

        this.headlight.name = "head_light"
        // An empty hit rectangle gives the headlight no hit area; it is added last, so it draws
        // above the other parts.
        this.headlight.hitRect = Rectangle(0f, 0f, 0f, 0f);

        locoContainer.addChild(this.headlight)
    }

    private fun createSmoke() {
        // The smoke container sits on the train's grandparent and is looked up by name first, so
        // locomotives under the same grandparent share one container. A new container is created
        // only when none is found.
        val gameContainer = train.requireParent().requireParent()
        var puffContainer = gameContainer.children.find {
            it.nameHash == NameHasher.hash("smokePuffContainer")
        } as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "smokePuffContainer"
        }
        gameContainer.addChild(puffContainer)
        smoke = Puff(checkNotNull(landscapeView.getLandscape().renderer.getResources().spriteTree).getTextures("Puff2"), puffContainer)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        smoke.scaleX = landscapeVectorScale * 1f
        smoke.scaleY = landscapeVectorScale * 1f
        // The emitter itself sits at index 0 of the locomotive container, so it moves with the
        // locomotive, while its puffs are handed the shared container.
        locoContainer.addChildAt(smoke, 0)
        smoke.setWindX(windX)
        smoke.setWindY(windY)
        smoke.reset()
        smoke.setPlay(isPlay)
    }

    private fun createSteam() {
        val parent = checkNotNull(train.parent)
        var puffContainer = parent.children.find {
            it.nameHash == NameHasher.hash("steamPuffContainer")
        } as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "steamPuffContainer"
        }
        parent.addChild(puffContainer)
        steam =
            Puff(checkNotNull(landscapeView.getParentView().getLandscape().renderer.getResources().spriteTree).getTextures("Puff2"), puffContainer)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        steam.scaleX = landscapeVectorScale * 1f
        steam.scaleY = landscapeVectorScale * 1f
        // Steam blows backwards: with a positive train direction sign, directionX is -200; with a
        // negative sign, it is +200.
        steam.directionX = Directions.sign(train.direction) * -200f
        steam.directionY = 0f
        applySteamParameters()
        locoContainer.addChildAt(steam, 0)
        steam.setWindX(windX)
        steam.setWindY(windY)
        // Emission starts off and is switched on here only if the train is already stopped;
        // otherwise steamListener turns it on at the next stop.
        steam.setEmitting(false)
        steam.setPlay(isPlay)
        if (train.isStopped) {
            steam.reset()
            steam.setEmitting(true)
            steam.intensity = 1f
        }
    }

    /**
     * A NaN vertical wind from the context is treated as no wind.
     */
    private val windY: Float
        get() {
            val value = context.windSpeedY()
            return if (value.isNaN()) 0f else value
        }

    private val windX: Float
        get() {
            return context.getWindSpeed()
        }

    private fun setSteamIntensity(value: Float) {
        // Skipping unchanged values avoids reapplying every emitter parameter on each tick.
        if (steamIntensity == value) return
        steamIntensity = value
        applySteamParameters()
    }

    private fun applySteamParameters() {
        steam.intensity = steamIntensity * 1f
        steam.minDelay = 500L
        steam.maxDelay = 800L
        steam.scaleRange = Range(10f, 48f)
        // Parameters scale with intensity: at 1, the base speed d is 0.75 and the alpha is 0.4; at
        // 0, they are 0.25 and 0.2.
        val d = 0.25f + 0.5f * steamIntensity
        // spread works out to d itself, so the speed range runs from 0 to 2d, for example 0 to 1.5
        // at full intensity.
        val spread = d / 100 * 100
        steam.speedRange = Range(d - spread, d + spread)
        steam.puffAlpha = 0.2f + 0.2f * steamIntensity
    }

    override fun doPlayChange(play: Boolean) {
        if (::smoke.isInitialized) smoke.setPlay(play)
        steam.setPlay(play)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // The listener is removed before disposal so no later stop change reaches the old steam
        // emitter; each emitter is disposed only if it is not already disposed.
        train.onStopChange.removeListener(steamListener)
        if (::smoke.isInitialized && !smoke.isDisposed) {
            smoke.dispose()
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun updateWind(delta: LandscapeContextDelta) {
        if (::smoke.isInitialized) {
            smoke.setWindX(windX)
            smoke.setWindY(windY)
        }
        steam.setWindX(windX)
        steam.setWindY(windY)
        super.updateWind(delta)
    }

    override fun updateStopPoint() {
        super.updateStopPoint()
        // Each call builds new emitters. The listener is added after createSteam because it uses
        // steam.
        createSmoke()
        createSteam()
        train.onStopChange.addListener(steamListener)
    }

    override fun tick(timeSpan: Long) {
        // Armature speed is proportional to vx: a vx of 0.05 plays at speed 1 and 0.1 at speed 2.
        // The armature only advances while playing.
        armature.animation.speed = train.vx / 0.05f
        if (isPlay) armature.update(timeSpan)
        // applying wheels rotation
        val da = -(train.vx * timeSpan) * wheelRotationFactor
        // Each tick, the wheels and the rotated part all turn by the same step of -(vx * timeSpan
        // * wheelRotationFactor), so a positive vx turns them in the negative direction.
        leftWheel?.let { it.rotation += da }
        rightWheel?.let { it.rotation += da }
        rotatedPartContainer.rotation = rotatedPartContainer.rotation + da
        // Steam fades only while it is emitting and the train moves. Intensity drops 0.001 per
        // unit of timeSpan, so with a timeSpan of 16 it loses 0.016 per tick and crosses zero
        // after about 63 ticks.
        if (steam.isEmitting() && !train.isStopped) {
            if (!steamIntensity.isNaN()) {
                setSteamIntensity(steamIntensity - 0.001f * timeSpan)
                steam.intensity = 1f * steamIntensity
                // Once below zero, intensity is reset to 1 for the next burst and emission stops.
                if (steamIntensity < 0) {
                    setSteamIntensity(1f)
                    steam.setEmitting(false)
                }
            }
        }
        super.tick(timeSpan)
    }

    override fun applyColors() {
        if (stage == null) return
        // The ratio of the locomotive's depth to the projector distance drives the shared distance
        // color transform.
        val z = worldZ / landscapeView.getProjector().distance
        Actor.computeColorTransform(context, distanceCt, z)
        if (::smoke.isInitialized) {
            val sprite = smoke.getSprite()
            val colorTransform = sprite.requestColorTransform()
            // Smoke is first tinted with a fixed color and then combined with the distance
            // transform, so it shifts with depth like the rest of the locomotive.
            ColorTransforms.applyTint(colorTransform, 0x6E6D68)
            ColorTransforms.combine(colorTransform, this.distanceCt, colorTransform)
            sprite.applyColorTransform()
        }
        steam.getSprite().setColorTransform(this.distanceCt)

        this.bodyContainer.setColorTransform(this.distanceCt)
        this.colorContainer.setColorTransform(this.distanceCt)
        this.tenderBlackContainer.setColorTransform(this.distanceCt)
        this.tenderColorContainer.setColorTransform(this.distanceCt)
        this.topContainer.setColorTransform(this.distanceCt)

        armature.getDisplayObject().setColorTransform(this.distanceCt)

        frontPart?.setColorTransform(this.distanceCt)
        rearPart?.setColorTransform(this.distanceCt)
        wheelContainer.setColorTransform(this.distanceCt)

        // The headlight shows only while the context's lamps are on, and then gets its own light
        // color transform at the same depth.
        headlight.isVisible = context.lighting.areLampsOn();
        if (headlight.isVisible) {
            val tr = headlight.requestColorTransform()
            Actor.computeColorTransform(context, tr, z, "light")
            headlight.applyColorTransform()
        }
    }

    private val steamListener =
        object : EventListener<Boolean> {
            override fun onEvent(value: Boolean) {
                // Stopping (true) turns emission on at full intensity and plays a steam sound.
                // Starting (false) only resets intensity to 1 while emission stays on, so tick
                // fades the burst out as the train pulls away.
                if (value) {
                    steam.setEmitting(value)
                    setSteamIntensity(1f)
                    train.playSound("train/train_steam", 1f)
                } else {
                    setSteamIntensity(1f)
                }
            }
        }

    /**
     * Ranges from 1 down to just below 0, where tick resets it to 1.
     */
    private var steamIntensity = 1f
}
