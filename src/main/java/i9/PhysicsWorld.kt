package i9

import nativeapi.PhysicsNative

/**
 * One native physics world, addressed by its handle; bodies and joints are long handles too.
 */
class PhysicsWorld(private val native: PhysicsNative, private val handle: Long) {

    /**
     * A body at (x, y) offset by (ox, oy), turned by rotation; density is its mass (0 = static).
     * The native call has no slot for friction, restitution or the frame time.
     */
    fun createBody(frameTime: Long, x: Float, y: Float, rotation: Float, friction: Float, restitution: Float,
                   density: Float, ox: Float, oy: Float): Long {
        return native.createBody(handle, density, y, x, 0f, 0f, oy, ox, rotation)
    }

    /**
     * A w by h box centred on the body, turned by rotation.
     */
    fun addBoxShape(body: Long, w: Float, h: Float, rotation: Float) {
        // Half-sizes go to the native call, height first: a 40 wide, 20 high box passes 10, then
        // 20.
        native.addBoxShape(body, h / 2, w / 2, rotation)
    }

    fun createJointBall(bodyA: Long, bodyB: Long, ax: Float, ay: Float, bx: Float, by: Float): Long {
        return native.createJointBall(bodyA, bodyB, ax, ay, bx, by)
    }

    fun applyTorque(body: Long, power: Float) {
        native.applyTorque(body, power)
    }

    /**
     * [x, y, angle] of the body's centre.
     */
    fun getBodyTransform(body: Long): FloatArray? {
        // This may be null, so callers must check.
        return native.getBodyTransform(body)
    }
}
