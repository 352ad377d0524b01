package ba

import rs.core.event.Signal

/**
 * Perspective projection of world x/y/z onto the screen. Depth 0 is the screen plane (scale 1);
 * a point at depth z shrinks towards the vanishing point (centerX, horizonY) by
 * distance / (distance + z). World units are screen pixels at depth 0.
 *
 * groundY is the screen y of the ground at depth 0; yToZ finds the depth of a ground point from
 * its screen y.
 */
class Projector(val distance: Float, horizonY: Float, val groundY: Float, val centerX: Float = 0f) {

    var pixelsPerMeter = 1f

    val focalLength: Float
        get() = distance

    /**
     * Dispatched when the horizon moves. That changes projected y only.
     */
    val onChange = Signal<Any?>()

    /**
     * onChange fires only when the value actually changes.
     */
    var horizonY = horizonY
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    /**
     * z 0 gives 1, and z equal to distance gives 0.5. At z = -distance the divisor is 0.
     */
    fun scale(z: Float): Float = distance / (distance + z)

    fun projectX(x: Float, z: Float): Float = centerX + (x - centerX) * scale(z)

    fun projectY(y: Float, z: Float): Float = horizonY + (y - horizonY) * scale(z)

    fun unprojectX(sx: Float, z: Float): Float = centerX + (sx - centerX) / scale(z)

    fun unprojectY(sy: Float, z: Float): Float = horizonY + (sy - horizonY) / scale(z)

    /**
     * The inverse of projectY for a ground point. With distance 100, horizon 0, groundY 200 and sy
     * 100 it gives z 100, since scale(100) is 0.5. At sy = horizonY the divisor is 0.
     */
    fun yToZ(sy: Float): Float = distance * (groundY - horizonY) / (sy - horizonY) - distance
}
