/*
 * Moves a plane along the runway and into the air. doStart places the actor outside the runway
 * edge it enters from, three seconds of travel away, and starts a looping jet sound. Each doUpdate
 * rolls the plane while its signed distance from the runway center is at or below a random
 * threshold. After that it switches to flying, pitches the nose up, splits the speed into x and y,
 * and calls finish once the plane is as far past the runway as it started before it. Between minX
 * and maxX the plane also speeds up, and the sound is panned and faded from the plane's position.
 */
package airport.runaway

import math.MathUtil
import kotlin.math.cos
import kotlin.math.sin
import app.sound.SoundChannel
import app.sound.SoundChannelFactory
import y7.Clock
import debug.DebugFlags

class PlaneTakeoffBehavior(plane: PlaneSymbolPart): PlaneComponent(plane) {
    /**
     * NaN marks it unset, so doStart picks it only once; the value is negative, so takeoff begins
     * before the runway center.
     */
    private var flyThreshold = Float.NaN
    private val runwayLength = plane.getView().getWidth()
    var minX = 0f
    var maxX = 100f
    var maxY = 100f
    private var jetSound: SoundChannel? = null
    private var state = "running"
    private var rotation = 0f
    private var flightDistance = 0f


    override fun doStop() {
        jetSound?.dispose()
        jetSound = null
    }

    override fun doSetPaused(value: Boolean) {
        super.doSetPaused(value)
        if (!value) {
            // Resets the reference time on resume so the pause length is not counted as movement
            // when play resumes.
            lastTimeMs = Clock.now()
        }
        jetSound?.setPlay(!value)
    }

    override fun doStart() {
        val physicsActor = actor
        this.lastTimeMs = Clock.now()
        if (java.lang.Float.isNaN(this.flyThreshold)) {
            this.flyThreshold = MathUtil.randomFloat(-700.0f, -300.0f)
        }
        // For example, vx 200 gives 600, the distance covered in 3 s at the starting speed.
        this.flightDistance = Math.abs(physicsActor.vx) * 3000.0f / 1000.0f
        physicsActor.worldX = if (physicsActor.vx > 0.0f) -this.flightDistance else this.runwayLength + this.flightDistance
        val sound = SoundChannelFactory.create(plane.getSoundManager(), "airport/jet_loop.ogg")
        sound.setPlay(!isPaused())
        sound.start()
        jetSound = sound
    }

    override fun doUpdate(timestamp: Long) {
        val vectorScale = plane.getVectorScale()
        val physicsActor = actor
        val currentTimestamp = Clock.now()
        val deltats = (currentTimestamp - this.lastTimeMs) / DebugFlags.timeScale
        this.lastTimeMs = currentTimestamp
        // Signed along the direction of travel and negative before the center; e.g. runwayLength
        // 1000, worldX 100 and vx > 0 give -400, which is above a threshold of -500, so flying
        // starts.
        var distanceFromCenter = physicsActor.worldX - runwayLength / 2
        if (physicsActor.vx < 0.0f) {
            distanceFromCenter = -distanceFromCenter
        }
        val absDistanceFromCenter = Math.abs(distanceFromCenter)
        val runwayMidPoint = runwayLength / 2
        var speedX: Float
        var speedY: Float
        if (state == "running") {
            speedX = physicsActor.vx * deltats / 1000.0f
            if (distanceFromCenter > flyThreshold) {
                state = "flying"
            }
            speedY = 0.0f
        } else if (state == "flying") {
            // With runwayLength 1000 and flightDistance 600 this ends beyond 1100, i.e. worldX
            // past 1600 when moving right.
            if (distanceFromCenter > runwayMidPoint + flightDistance) {
                finish()
                return
            }
            // 0.15 degrees per tick, nose up while the angle is below 0.3 rad
            val dRotation = if (physicsActor.vx > 0.0f) -0.002617994f else 0.002617994f
            if (Math.abs(rotation) < 0.3f) {
                rotation += dRotation
            }
            physicsActor.rotation = rotation
            val vxd = (physicsActor.vx * deltats / 1000.0f).toDouble()
            speedX = (cos(rotation.toDouble()) * vxd).toFloat()
            speedY = (vxd * sin(rotation.toDouble())).toFloat()
            // Lowers vy by 300 per second, scaled by vectorScale.
            physicsActor.vy += -300.0f * deltats / 1000.0f * vectorScale
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }
        val x = physicsActor.worldX + speedX
        physicsActor.worldX = x
        physicsActor.worldY += speedY
        // accelerates only while between minX and maxX
        if (x > this.minX && x < this.maxX) {
            // Adds 45.9375 per second squared, scaled by vectorScale, in the direction of travel,
            // so the speed grows either way.
            val velocityDelta = deltats * 45.9375f / 1000.0f * vectorScale
            physicsActor.vx = physicsActor.vx + (if (physicsActor.vx < 0.0f) -velocityDelta else velocityDelta)
        }
        jetSound?.let { sound ->
            val px = (physicsActor.worldX / runwayLength * 2 - 1)
            val volume = if (absDistanceFromCenter > runwayMidPoint) {
                val ds = absDistanceFromCenter - runwayMidPoint
                1 - ds / this.flightDistance
            } else {
                1f
            }
            sound.setPan(px)
            sound.setVolume(volume)
        }
    }

    companion object
}
