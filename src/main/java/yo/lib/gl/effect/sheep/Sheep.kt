/*
 * A single flock member that walks toward random targets drawn from its SheepFlock's pivotRect, so
 * it stays near the moving flock. start() begins the first step, and each tick moves it along
 * vx/vz until the distance covered passes the step length. At that point a new target and speed
 * are picked. updateLight tints its content from its own color combined with the light transform
 * the flock supplies.
 */
package yo.lib.gl.effect.sheep

import app.geometry.LandscapeView
import rs.lib.mp.pixi.Point
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.random.Random
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.sqrt

class Sheep(
    private val flock: SheepFlock,
    landscapeView: LandscapeView,
    dob: DisplayObject
) : LandscapeActor(landscapeView, dob) {

    private var speed = 0f
    private var stepProgress = 0f
    private var stepLength = Float.NaN
    private val targetPoint = Point()
    private val colorVector = ColorTransforms.create()

    /**
     * Base tint fed into updateLight; SheepFlock darkens one sheep to 0x555555.
     */
    override var color = 0xcccccc

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val pivotRect = flock.pivotRect
        val point = flock.randomisePointInsideArea(pivotRect)
        targetPoint.coords[0] = point.coords[0]
        // Targets are drawn in screen y and converted to world z, the axis the sheep moves along.
        targetPoint.coords[1] = projector!!.yToZ(point.coords[1])
        if (speed == 0f) {
            speed = 0.001f
        } else {
            // A fast sheep is more likely to stay fast
            val probability = if (speed > 0.001f * flock.vectorScale) 0.7f else 0.2f
            // An already fast sheep has a 0.7 chance, any other a 0.2 chance, of a new speed
            // between 0.002 and 0.007, else 0.001, before scaling; e.g. with vectorScale 1 a sheep
            // at 0.004 stays fast 70% of the time.
            speed = if (Random.nextFloat() < probability) {
                (Random.nextFloat() * 5 + 2) / 1000f
            } else 0.001f
        }
        speed *= flock.vectorScale

        val dx = targetPoint.coords[0] - worldX
        val dy = targetPoint.coords[1] - worldZ
        stepLength = sqrt(dx * dx + dy * dy)
        stepProgress = 0f
        // Unit direction times speed, so the sheep covers speed units of distance per unit of dt.
        vx = speed * dx / stepLength
        vz = speed * dy / stepLength
    }

    fun start() {
        startNextStep()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (speed == 0f) return
        stepProgress += speed * dt
        // A tick that would overshoot the target starts the next step instead of moving.
        if (stepProgress > stepLength) {
            onStepFinish()
        } else {
            worldX += vx * dt
            worldZ += vz * dt
        }
    }

    fun updateLight(value: FloatArray, seasonPhase: Float) {
        ColorTransforms.setColor(colorVector, color, seasonPhase)
        ColorTransforms.concat(colorVector, value)
        DisplayUtil.setColorTransformRecursive(content, colorVector)
    }
}
