/*
 * Draws a passenger carriage from named children of its container. It finds the body, doorway,
 * glass and wall parts once at construction. refreshCarriage then repaints the wall in the train's
 * carriage colour, shows each doorway by door state and reseats random passengers. The door lock
 * setters only store flags, so they take effect at the next refreshCarriage. Each tick turns the
 * wheels by the train's speed, and applyColors relights body, ends and glass for the carriage's
 * depth and the current darkness.
 */
package app.train

import app.color.createColorTransform
import app.color.multiplyTransforms
import app.color.setTransformBlend
import app.color.setTransformColor
import app.color.setTransformTint
import app.geometry.LandscapeView
import app.thunder.updateLightTransform
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class CarriageView(train: PassengerTrain, private val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject, private val passengerFactory: PassengerFactory) : TrainView(train, landscapeView, dob) {
    private var leftDoorLocked = false
    private var rightDoorLocked = false

    private val bodyContainer: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    private val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject

    private val bodyColorTransform: FloatArray = createColorTransform()
    private val lightColorTransform: FloatArray = createColorTransform()
    private val glassColorTransform: FloatArray = createColorTransform()

    /**
     * Each lookup is cast to a non-null type, so a container missing any of these names makes
     * construction throw. Width and height are fixed art sizes multiplied by vectorScale, e.g.
     * 349.55 at scale 2 gives 699.1.
     */
    init {
        val scale = landscapeView.vectorScale
        bodyContainer = container.firstOrNullWithName("body") as DisplayObjectContainer
        leftDoorway = bodyContainer.firstOrNullWithName("leftDoorway") as DisplayObject
        rightDoorway = bodyContainer.firstOrNullWithName("rightDoorway") as DisplayObject
        glass = container.firstOrNullWithName("glass") as DisplayObject
        backGlass = container.firstOrNullWithName("backGlass") as DisplayObject
        backWall = container.firstOrNullWithName("backWall") as DisplayObject
        wall = bodyContainer.firstOrNullWithName("wall") as DisplayObject
        top = bodyContainer.firstOrNullWithName("top") as DisplayObject
        label = bodyContainer.firstOrNullWithName("label") as DisplayObject
        width = 349.55F * scale
        height = 14.5F * scale
        top.setColorLight(0x888888)
        label.alpha = 0.8F
        setupParts(container)
    }

    /**
     * Inserts the passenger at the glass child's index, so it lands just before the glass in the
     * child order. Throws if no child is named glass.
     */
    private fun addPassenger(x: Float, y: Float, direction: Int) {
        val passenger = passengerFactory.createPassenger()
        passenger.autodispose = true
        val i = container.getChildIndexByName("glass")
        if (i == -1) throw IllegalStateException("glass not found in the Carriage")
        passenger.x = x
        passenger.y = y
        passenger.direction = direction
        container.addChildAt(passenger, i)
    }

    // Seats passengers in pairs facing each other, chance depends on the train density
    private fun addPassengers() {
        val landscapeView = this.landscapeView
        val scale = landscapeView.vectorScale
        val train = this.train as PassengerTrain
        val density = train.passengerDensity
        val step = 47F
        val firstX = 85.65F
        val count = 5
        // Five seat pairs sit 47 units apart before scaling: for i = 0 the seats are at 85.65 and
        // 114, for i = 4 at 273.65 and 302. Each seat is rolled on its own with chance density ×
        // 0.9, so density 1 fills about 90% of seats. The jitter of up to 4 units moves the first
        // seat right and the second left.
        for (i in 0 until count) {
            val x1 = step * i + firstX
            val chance = density * 0.9F
            if (Random.nextFloat() < chance) {
                addPassenger((x1 + 4 * Random.nextFloat()) * scale, -48F * scale, 2)
            }
            val x2 = step * i + 114F
            if (Random.nextFloat() < chance) {
                addPassenger((x2 - 4 * Random.nextFloat()) * scale, -48F * scale, 1)
            }
        }
    }

    fun refreshCarriage() {
        val t = wall.requestColorTransform()
        val train = this.train as PassengerTrain
        setTransformColor(t, train.carriageColor)
        wall.applyColorTransform()
        // A doorway shows only while the train reports open doors and that side is not locked.
        leftDoorway.isVisible = (!leftDoorLocked && train.isDoorOpen)
        rightDoorway.isVisible = (!rightDoorLocked && train.isDoorOpen)
        train.carriageColor
        // Each call seats a fresh set of passengers in place of the earlier ones.
        container.children.filter { it.name == "passenger" }.forEach { it.dispose() }
        addPassengers()
    }

    /**
     * Stores the flag only; the doorway changes at the next refreshCarriage.
     */
    fun setLeftDoorLocked(value: Boolean) {
        leftDoorLocked = value
    }

    fun setRightDoorLocked(value: Boolean) {
        rightDoorLocked = value
    }

    override fun playReaction() {
        // Moods 1 and 3 play applause; every other mood plays the ouch sound.
        if (train.mood == 1 || train.mood == 3) {
            playSound("bus_applause", 1F)
        } else {
            playSound("bus_ouch", 1F)
        }
    }

    override fun tick(timeSpan: Long) {
        // Both wheels turn by the same delta, opposite in sign to vx; e.g. vx 2, timeSpan 16 and
        // factor 0.01 give −0.32. A wheel that is absent is skipped.
        val rotationDelta = -train.vx * timeSpan * wheelRotationFactor
        val left = leftWheel
        if (left != null) {
            left.rotation = left.rotation + rotationDelta
        }
        val right = rightWheel
        if (right != null) {
            right.rotation = right.rotation + rotationDelta
        }
        super.tick(timeSpan)
    }

    override fun applyColors() {
        // Ratio of the carriage's world z to the projector's focal length, used as the depth for
        // both light transforms.
        val d = this.worldZ / this.landscapeView.projector.focalLength
        context.updateLightTransform(bodyColorTransform, d)
        context.updateLightTransform(lightColorTransform, d, "light")
        // Body, front and rear parts share one body transform, so they are lit alike.
        bodyContainer.setColorTransform(bodyColorTransform)
        frontPart?.setColorTransform(bodyColorTransform)
        rearPart?.setColorTransform(bodyColorTransform)
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555
        // The glass's own transform is requested, overwritten with the tint or blend times the
        // light transform, and then applied. Dark scenes get a tint at 0.1 and lit scenes a blend
        // at 0.3.
        val t = glass.requestColorTransform()
        if (context.lighting.isDark()) {
            setTransformTint(glassColorTransform, 0x8C7F41, 0.1f)
            multiplyTransforms(glassColorTransform, lightColorTransform, t)
        } else {
            setTransformBlend(glassColorTransform, 0x73898C, 0.3f)
            multiplyTransforms(glassColorTransform, lightColorTransform, t)
        }
        glass.applyColorTransform()
    }
}
