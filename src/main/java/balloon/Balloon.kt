/*
 * A landscape actor that drifts sideways with the wind, rises and sinks under a lift value it
 * adjusts every tick, can be dragged by touch, and recolours its parts from the view context. The
 * constructor measures the sprite and sets velocity and tilt from the wind. Attaching to the stage
 * subscribes to context changes, and detaching removes that subscription. Each tick moves the
 * balloon toward a depth target, integrates horizontal and vertical motion, disposes it once it
 * leaves the view, and fades the fire flash by calling updateLighting.
 */
package balloon

import android.view.MotionEvent
import color.ColorTransforms
import device.DeviceInfo
import rs.lib.mp.pixi.Point
import naming.NameHasher
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import y7.Clock
import base.Interpolation
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs

class Balloon(private val host: DisplayShape, dob: DisplayObject) : LandscapeActor(host.getLandscapeView(), dob) {
    /**
     * Offset from the finger to the balloon's position in parent coordinates; it is null whenever
     * no drag is in progress.
     */
    private var dragOffset: Point? = null
    private var gravity = 0f
    /**
     * NaN means no depth target has been chosen yet, and tick picks one lazily.
     */
    private var targetZ = Float.NaN
    /**
     * Depth used for the last lighting pass; updateLighting resets it to worldZ.
     */
    private var savedZ = 0f
    private var lift = 0f
    /**
     * Seconds of fire flash remaining. Any nonzero value shows the flash, and tick counts it down
     * to exactly 0.
     */
    var flashTime = 0f
    /**
     * Scratch transform. updateLighting uses it first as the flash tint and then overwrites it
     * with the light transform.
     */
    private val colorBuffer = ColorTransforms.newTransform()
    private var lastTimeMs = 0L

    @JvmField
    var grounded: Boolean = false
    @JvmField
    var popped: Boolean = false
    @JvmField
    var heightTracking: Boolean = false

    // Wind and lighting follow the landscape context, so both are refreshed when it changes
    private val contextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateWind()
            updateLighting()
        }
    }

    init {
        // The counter lives in the companion object, so each instance in the process gets a
        // distinct name.
        name = "balloon_" + ++balloonCount
        container.getChildByName("fireFlash_mc").isVisible = false
        isZOrderUpdateEnabled = true
        scale = host.getActorScale()
        val local = Point()
        // The measured size becomes width and height, which hitTest, dragTo and the offscreen
        // checks read.
        DisplayUtil.measureSize(dob, local)
        width = local.coords[0]
        height = local.coords[1]
        lastTimeMs = Clock.now()
        // Sets vx and rotation immediately rather than waiting for the first context change.
        updateWind()
        isInteractive = true
    }

    private fun removeOffscreen() {
        destroyBalloon()
    }

    /**
     * Stores balloon position minus touch position, so the balloon keeps its place under the
     * finger. Example: screenX 100 touched at 90 gives an x offset of 10.
     */
    private fun startDrag(event: RsEvent) {
        val local = Point(event.x, event.y)
        val p = parent ?: error("Required value was null.")
        p.globalToLocal(local, local)
        dragOffset = Point(screenX - local.coords[0], screenY - local.coords[1])
    }

    private fun stopDrag() {
        dragOffset = null
    }

    /**
     * Moves are ignored unless startDrag ran first. The y position is capped at the view's bottom
     * edge plus one scaled body height. Example: bounds y 0, height 800 and body height 50 give
     * maxY 850.
     */
    private fun dragTo(event: RsEvent) {
        val offset = dragOffset ?: return
        val local = Point(event.x, event.y)
        val p = parent ?: error("Required value was null.")
        p.globalToLocal(local, local)
        screenX = local.coords[0] + offset.coords[0]
        val height = height * dobScale
        val nextY = local.coords[1] + offset.coords[1]
        val maxY = host.getViewBounds().y + host.getViewBounds().height + height
        screenY = if (nextY > maxY) maxY else nextY
    }

    /**
     * Logs when the parent is absent, but destroys the balloon in either case.
     */
    private fun destroyIfMissingParent() {
        if (parent == null) {
            severe("parent is missing")
        }
        destroyBalloon()
    }

    override fun doMotion(event: RsEvent) {
        // Marks the touch as consumed so it is not passed on past the balloon.
        event.propagate = false
        when (event.type) {
            MotionEvent.ACTION_DOWN -> startDrag(event)
            MotionEvent.ACTION_UP -> stopDrag()
            MotionEvent.ACTION_MOVE -> dragTo(event)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.getViewContext().onChange.add(contextListener)
        updateLighting()
    }

    override fun doStageRemoved() {
        landscapeView.getViewContext().onChange.remove(contextListener)
        super.doStageRemoved()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * The hit rectangle runs from the balloon's screen position to the global corner of its size.
     * Each corner coordinate is raised to at least half the density. If that rectangle misses, the
     * base hit test decides.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val r = hitRect ?: Rectangle().also { hitRect = it }
        r.x = screenX
        r.y = screenY
        val vec = Point(width, height)
        localToGlobal(vec)
        val clamp = DeviceInfo.density() * 0.5f
        vec.coords[0] = kotlin.math.max(clamp, vec.coords[0])
        vec.coords[1] = kotlin.math.max(clamp, vec.coords[1])
        r.width = vec.coords[0] - r.x
        r.height = vec.coords[1] - r.y
        if (r.contains(x, y)) return true
        return super.hitTest(x, y)
    }

    fun destroyBalloon() {
        dispose()
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        // Converts timeMs to seconds; every velocity below is multiplied by this delta.
        val delta = timeMs / 1000f
        val scale = landscapeView.getPixelScale()
        lastTimeMs = Clock.now()
        if (heightTracking) {
            if (targetZ.isNaN()) {
                targetZ = host.nextTargetZ()
            } else {
                // vz steps 5 toward |vx| on each tick, so it settles within 5 of it. Example: with
                // |vx| 12, vz goes 0, 5, 10, 15, 10, 15.
                val absVx = abs(vx)
                var zCoord = vz
                if (zCoord < absVx) {
                    zCoord += 5f
                    vz = zCoord
                } else if (zCoord > absVx) {
                    zCoord -= 5f
                    vz = zCoord
                }
                // worldZ moves toward targetZ at vz. Once it passes the target, a new target is
                // requested from the host.
                if (worldZ < targetZ) {
                    worldZ += vz * delta
                    if (worldZ > targetZ) {
                        targetZ = host.nextTargetZ()
                    }
                } else if (worldZ > targetZ) {
                    worldZ -= vz * delta
                    if (worldZ < targetZ) {
                        targetZ = host.nextTargetZ()
                    }
                }
                // Because updateLighting resets savedZ, relighting happens only after depth drifts
                // more than 100 units.
                if (abs(worldZ - savedZ) > 100f) {
                    savedZ = worldZ
                    updateLighting()
                }
            }
        }

        val deltaX = vx * delta * zScale
        worldX += deltaX
        val viewBounds = host.getViewBounds()
        // A grounded balloon has no gravity, so vy stays as it is.
        if (grounded) {
            gravity = 0f
        } else {
            val velocityY = vy
            // When the balloon is near the top and rising, lift is set so gravity becomes
            // -vy/3.125, which brakes the climb. Example: vy -10 gives gravity 3.2.
            if (screenY < 200 * scale && velocityY < scale * -0.1) {
                lift = velocityY / 3.125f + 4.9f * scale
            } else if (velocityY > scale * 0.1) {
                lift += (scale * 0.1 * delta).toFloat()
            } else if (velocityY < -1f * scale) {
                lift -= (scale * 0.1 * delta).toFloat()
            } else if (lift > 4f) {
                lift -= (scale * 0.1 * delta).toFloat()
            }
            // A very fast rise resets lift to 4.9*scale, which makes gravity exactly zero.
            if (velocityY < -40f * scale) {
                lift = 4.9f * scale
            }
            // While falling, lift is at least 4*scale, so gravity is at most 0.9*scale.
            if (velocityY > 0f && lift < 4f * scale) {
                lift = 4f * scale
            }
            // Within 150*scale of the bottom and not climbing fast, lift is at least 5*scale, so
            // gravity of -0.1*scale or less pushes the balloon up.
            if (viewBounds.y + viewBounds.height - screenY < 150f * scale && vy > -1f * scale) {
                if (lift < 5f * scale) {
                    lift = 5f * scale
                }
            }
            gravity = -lift + 4.9f * scale
        }

        vy += gravity * delta * zScale
        val deltaY = vy * delta
        worldY += deltaY
        val widthWithScale = width * dobScale
        // A balloon is removed only when it moves toward an edge and its centre is more than half
        // a width past that edge.
        if (deltaX < 0f && screenX + widthWithScale / 2 < viewBounds.x) {
            removeOffscreen()
            return
        }

        if (deltaX > 0f && screenX - widthWithScale / 2 > viewBounds.x + viewBounds.width) {
            removeOffscreen()
            return
        }

        if (grounded && screenY < viewBounds.y) {
            destroyIfMissingParent()
            return
        }

        // Lighting is recomputed on every tick while the flash runs, including the tick that
        // clamps it to 0, so the flash sprite ends up hidden.
        if (flashTime != 0f) {
            flashTime -= delta
            if (flashTime < 0f) {
                flashTime = 0f
            }
            updateLighting()
        }
    }

    /**
     * Wind magnitude is floored at 2, and zero wind becomes -2. Then vx = |w| + w², capped at
     * 130*pixelScale and given the wind's sign. Tilt is w²/100 degrees, capped at 10 and signed.
     * Example: wind 3 gives vx 12 and 0.09 degrees.
     */
    private fun updateWind() {
        var wind = context.getWindSpeed()
        if (kotlin.math.abs(wind) < 2f) {
            wind = if (wind > 0f) 2f else -2f
        }
        val absWind = kotlin.math.abs(wind)
        val squareWind = wind * wind
        val speed = 1f

        vx = absWind + speed * squareWind
        val maxSpeed = 130 * landscapeView.getPixelScale()
        if (vx > maxSpeed) vx = maxSpeed
        if (wind < 0f) vx = -vx

        var radians = squareWind / 100
        if (radians > 10f) radians = 10f
        if (wind < 0f) radians = -radians
        radians = (radians * Math.PI / 180.0).toFloat()

        rotation = radians
    }

    private fun updateLighting() {
        savedZ = worldZ
        val body = container.getChildByName("body_mc")
        val signHash = NameHasher.hash("sign_mc")
        val sign = container.children.firstOrNull { it.nameHash == signHash }
        val fire = container.getChildByName("fire_mc")
        val glowHash = NameHasher.hash("fireGlow_mc")
        val glow = container.children.firstOrNull { it.nameHash == glowHash }
        val flash = container.getChildByName("fireFlash_mc")
        flash.isVisible = flashTime != 0f
        // The body transform comes from the view context at savedZ; the sign later reuses it.
        val bodyTransform = body.requestColorTransform()
        landscapeView.getViewContext().computeTransform(bodyTransform, savedZ)
        var fireAlpha = 0f
        if (flashTime != 0f) {
            // t runs from 0 as the flash starts. It is mapped from 0..0.2 onto 0..1, held at 0.8
            // up to 0.4, and beyond that mapped from 0.8..1 onto 1..0.
            val t = 1f - flashTime
            if (t <= 0.2) {
                fireAlpha = Interpolation.map(t, 0f, 0.2f, 0f, 1f)
            } else if (t <= 0.4) {
                fireAlpha = 0.8f
            } else {
                fireAlpha = Interpolation.map(t, 0.8f, 1f, 1f, 0f)
            }
            ColorTransforms.setTint(colorBuffer, 0xF5BE4B, 0.1f * fireAlpha)
            // The tint must be multiplied into the body before the next line overwrites
            // colorBuffer with the light transform.
            ColorTransforms.multiply(bodyTransform, colorBuffer)
        }
        context.computeColorTransform(colorBuffer, savedZ, "light")
        val flashTransform = flash.requestColorTransform()
        ColorTransforms.copyTo(colorBuffer, flashTransform)
        // Slot 3 of the flash transform receives fireAlpha, which is 0 when no flash is running.
        flashTransform[3] = fireAlpha
        flash.applyColorTransform()
        fire.setColorTransform(colorBuffer)
        glow?.setColorTransform(colorBuffer)
        body.applyColorTransform()
        sign?.setColorTransform(bodyTransform)
    }

    companion object {
        private var balloonCount = 0L
    }
}
