/*
 * Moves a flock of Sheep actors across a landscape area. A square pivotRect drifts in steps toward
 * random points inside the area outline, while each sheep picks its own targets inside that
 * rectangle, so the group wanders together. The init block hooks a ticker listener that advances
 * pivotRect and a context listener that re-lights the sheep, and dispose detaches both.
 * actorFactory and projector must be set before populate, which may run only once and starts the
 * first pivot step and lighting.
 */
package yo.lib.gl.effect.sheep

import ba.Projector
import app.thunder.LandscapeContextDelta
import app.geometry.Landscape
import rs.lib.mp.pixi.Point
import color.ColorTransforms
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import kotlin.random.Random
import math.MathUtil
import kotlin.math.sqrt

class SheepFlock(val landscape: Landscape, val container: DisplayObjectContainer, val area: SheepArea) {
    lateinit var actorFactory: ActorFactory
    var projector: Projector? = null

    /**
     * Pivot step state: stepDx/stepDy is the vector from the pivot centre to the target,
     * stepLength its length, and stepProgress the distance covered so far.
     */
    private var speed = 0f
    private var stepDx = 0f
    private var stepDy = 0f
    private var stepLength = 0f
    private var stepProgress = 0f

    private val lightColor = ColorTransforms.create()

    private val sheeps = ArrayList<Sheep>()

    /**
     * Square every sheep draws its step targets from; sized and placed in populate, then moved by
     * tickListener.
     */
    val pivotRect = Rectangle()

    private val targetPoint = Point()

    /**
     * Ratio between outline coordinates and world coordinates; it also scales speeds and the pivot
     * square size.
     */
    var vectorScale: Float = 1f

    private val onLandscapeContextChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = (value.data as LandscapeContextDelta)
            if (delta.all || delta.lightChanged) {
                reflectLight()
            }
        }
    }

    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            // speedXY is the distance for this tick and dv the fraction of the step vector it
            // represents; e.g. stepLength 100 and speedXY 0.5 give dv 0.005, moving the rectangle
            // 0.5 units toward the target.
            val speedXY = landscape.context.stage.ticker.delta * speed
            val dv = speedXY / stepLength

            stepProgress += speedXY
            // Once the distance passes the step length the pivot stays put this tick and a new
            // target is chosen.
            if (stepProgress > stepLength) {
                onStepFinish()
                return
            }

            pivotRect.x = pivotRect.x + stepDx * dv
            pivotRect.y = pivotRect.y + stepDy * dv
        }
    }

    init {
        landscape.context.onChange.add(onLandscapeContextChange)
        landscape.context.stage.ticker.onTick.add(tickListener)
    }

    private fun createActor(): Sheep {
        return actorFactory.create()
    }

    private fun onStepFinish() {
        speed = 0f
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun reflectLight() {
        // Light is sampled at the depth of the pivot centre, so all sheep share one transform.
        val y = pivotRect.y + pivotRect.height / 2
        val z = checkNotNull(projector).yToZ(y)
        val context = landscape.context
        context.computeLightTransform(lightColor, z)
        // Sun altitude mapped from the range -5..2 onto 0..1, passed to each sheep as its
        // seasonPhase argument.
        val howSunset = MathUtil.map(context.sunState.sun.horizon.altitude.toFloat(), -5.0f, 2f, 0f, 1f)
        val n = sheeps.size
        for (i in 0 until n) {
            sheeps[i].updateLight(lightColor, howSunset)
        }
    }

    private fun startNextStep() {
        val x = pivotRect.x
        val dx = pivotRect.width
        val y = pivotRect.y + pivotRect.height / 2

        // Unlike the sheep, the pivot targets any point in the whole area and always uses the
        // fixed speed 0.001 times vectorScale.
        val point = randomisePointInsideArea(null)
        targetPoint.coords[0] = point.coords[0]
        targetPoint.coords[1] = point.coords[1]

        speed = 0.001f * vectorScale

        // Step vector runs from the rectangle centre to the target.
        stepDx = targetPoint.coords[0] - (x + dx / 2)
        stepDy = targetPoint.coords[1] - y
        stepLength = sqrt(stepDx * stepDx + stepDy * stepDy)
        stepProgress = 0f
    }

    fun dispose() {
        var n = sheeps.size
        for (i in 0 until n) {
            sheeps[i].dispose()
        }
        sheeps.clear()
        // Detaching both listeners stops ticks and light changes from reaching the disposed sheep.
        this.landscape.context.onChange.remove(onLandscapeContextChange)
        this.landscape.context.stage.ticker.onTick.remove(tickListener)
    }

    fun populate(n: Int) {
        if (sheeps.size != 0) throw Error("Sheep.populate() called for the second time")
        val point = randomisePointInsideArea(null)
        // The pivot is a 100 by 100 square scaled by vectorScale and centred on a random area
        // point; e.g. vectorScale 2 gives a 200 by 200 square.
        pivotRect.width = vectorScale * 100
        pivotRect.height = vectorScale * 100
        pivotRect.x = point.coords[0] - pivotRect.width / 2
        pivotRect.y = point.coords[1] - pivotRect.height / 2
        for (i in 0 until n) {
            val sheep = createActor()
            container.addChild(sheep)
            sheeps.add(sheep)
            val point = randomisePointInsideArea(pivotRect)
            sheep.screenX = point.coords[0]
            // Each sheep's start point comes from the pivot square; its screen y becomes world z
            // through the sheep's projector.
            sheep.worldZ = checkNotNull(sheep.projector).yToZ(point.coords[1])
            sheep.updateZOrder()
            sheep.start()
        }

        // One random sheep is darkened, so n must be at least 1 for this index; reflectLight runs
        // afterwards so the dark color is applied at once.
        val blackSheepIndex = (sheeps.size * Random.nextFloat()).toInt()
        sheeps[blackSheepIndex].color = 0x555555

        startNextStep()
        reflectLight()
    }

    fun randomisePointInsideArea(pivotRect: Rectangle?): Point {
        // The search rectangle is the given pivotRect or, when null, the outline bounds scaled by
        // vectorScale.
        val bounds = area.outline.getBounds()
        val rect = pivotRect ?: run {
            val rect = Rectangle()
            checkNotNull(bounds)
            rect.x = bounds.x * vectorScale
            rect.y = bounds.y * vectorScale
            rect.width = bounds.width * vectorScale
            rect.height = bounds.height * vectorScale
            rect
        }
        val point = Point()

        var isPointInsideArea = false
        var count = 0
        while (count < 10) {
            point.coords[0] = rect.x + rect.width * Random.nextFloat()
            point.coords[1] = rect.y + rect.height * Random.nextFloat()
            // Samples are in scaled coordinates, so they are divided by vectorScale before testing
            // the outline; e.g. with vectorScale 2 a sample at x 70 is tested at 35.
            val isInside = area.outline.contains(point.coords[0] / vectorScale, point.coords[1] / vectorScale)
            if (isInside) {
                isPointInsideArea = true
                break
            } else count++
        }
        // No hit after 10 attempts, fall back to the rectangle centre
        if (!isPointInsideArea) {
            point.coords[0] = rect.x + rect.width / 2
            point.coords[1] = rect.y + rect.height / 2
        }
        return point
    }

    /**
     * Supplies the Sheep instances populate adds to the container; must be assigned before
     * populate.
     */
    interface ActorFactory {
        fun create(): Sheep
    }
}
