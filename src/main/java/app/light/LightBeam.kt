package app.light

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import kotlin.math.cos

/**
 * A turning light: the lamp with its ray, which sweeps round the lamp. Seen from the side, the ray
 * turning about the vertical axis is long when it points sideways and short when it points at or
 * away from the viewer. The angle (degrees) advances by tick().
 */
class LightBeam(private val lamp: Sprite, private val ray: Sprite) : DisplayObjectContainer() {
    private var pixelScale = 1f
    private var rayLength = 100f
    private val rayWidth = ray.getWidth()

    /**
     * The ray's direction in degrees: 0 points right, 180 left.
     */
    var angle = 0f
        private set

    init {
        name = "lightBeam"
        addChild(ray)
        addChild(lamp)
        // The lamp is centred on the origin; the ray starts there and reaches right.
        lamp.x = -lamp.getWidth() / 2
        lamp.y = -lamp.getHeight() / 2
        ray.y = -ray.getHeight() / 2
        update()
    }

    fun setPixelScale(value: Float) {
        pixelScale = value
        update()
    }

    fun setRayLength(value: Float) {
        rayLength = value
        update()
    }

    fun setAngle(degrees: Float) {
        // % keeps the angle inside (-360, 360); a negative angle stays negative.
        angle = degrees % 360f
        update()
    }

    /**
     * Turns the ray on by deltaMs at one turn in SPIN_MS.
     */
    fun tick(deltaMs: Long) {
        // At 8000 ms a turn, a 16 ms tick adds 0.72°.
        setAngle(angle + deltaMs * 360f / SPIN_MS)
    }

    private fun update() {
        // A zero-width ray would divide by zero, so its scale is left as it is.
        if (rayWidth <= 0f) return
        // The cosine gives the side view: 0° is full length to the right, 90° is zero, and 180° is
        // a negative scale, which flips the ray left. For example, with width 50, length 100 and
        // 60°: 2 × 0.5 = 1.
        ray.scaleX = rayLength / rayWidth * cos(Math.toRadians(angle.toDouble())).toFloat()
        ray.scaleY = pixelScale
    }

    companion object {
        const val SPIN_MS = 8000f
    }
}
