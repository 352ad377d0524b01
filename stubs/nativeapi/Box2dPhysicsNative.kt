package nativeapi

import org.jbox2d.collision.shapes.EdgeShape
import org.jbox2d.collision.shapes.PolygonShape
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body
import org.jbox2d.dynamics.BodyDef
import org.jbox2d.dynamics.BodyType
import org.jbox2d.dynamics.FixtureDef
import org.jbox2d.dynamics.World
import org.jbox2d.dynamics.joints.RevoluteJointDef

/**
 * STAND-IN for the native physics library behind rs.lib.android.RsAndroidNativePhysics, which is
 * not in this tree. It answers the same PhysicsNative calls with jbox2d (org.jbox2d:jbox2d-library).
 * Worlds, bodies and joints get long handles from one counter. A body with mass > 0 is dynamic,
 * else static; its shapes get that mass as their density.
 */
object Box2dPhysicsNative : PhysicsNative {
    private var nextHandle = 1L
    private val worlds = HashMap<Long, World>()
    private val bodies = HashMap<Long, Body>()

    override fun createWorld(gravityX: Float, gravityY: Float): Long {
        val handle = nextHandle++
        worlds[handle] = World(Vec2(gravityX, gravityY))
        return handle
    }

    override fun destroyWorld(world: Long) {
        clearWorld(world)
        worlds.remove(world)
    }

    override fun clearWorld(world: Long) {
        val w = worlds[world] ?: return
        val it = bodies.values.iterator()
        while (it.hasNext()) {
            val body = it.next()
            if (body.world != w) continue
            w.destroyBody(body)
            it.remove()
        }
    }

    override fun createBody(world: Long, mass: Float, y: Float, x: Float, dx: Float, dy: Float, anchorY: Float, anchorX: Float, rotationRad: Float): Long {
        val w = worlds.getValue(world)
        val def = BodyDef()
        def.type = if (mass > 0f) BodyType.DYNAMIC else BodyType.STATIC
        def.position.set(x + anchorX, y + anchorY)
        def.linearVelocity.set(dx, dy)
        def.angle = rotationRad
        val body = w.createBody(def)
        body.userData = mass
        val handle = nextHandle++
        bodies[handle] = body
        return handle
    }

    override fun addBoxShape(body: Long, extentY: Float, extentX: Float, rotationRad: Float) {
        val shape = PolygonShape()
        shape.setAsBox(extentX, extentY, Vec2(0f, 0f), rotationRad)
        addShape(body, shape)
    }

    /**
     * A plane in 2D is a line through the body's origin at the given angle.
     */
    override fun addPlaneShape(body: Long, rotationRad: Float) {
        val dx = Math.cos(rotationRad.toDouble()).toFloat() * PLANE_HALF_LENGTH
        val dy = Math.sin(rotationRad.toDouble()).toFloat() * PLANE_HALF_LENGTH
        val shape = EdgeShape()
        shape.set(Vec2(-dx, -dy), Vec2(dx, dy))
        addShape(body, shape)
    }

    private fun addShape(body: Long, shape: org.jbox2d.collision.shapes.Shape) {
        val b = bodies.getValue(body)
        val def = FixtureDef()
        def.shape = shape
        def.density = b.userData as Float
        b.createFixture(def)
    }

    override fun applyTorque(body: Long, torque: Float) {
        bodies.getValue(body).applyTorque(torque)
    }

    override fun updateWorld(world: Long, dt: Float) {
        worlds.getValue(world).step(dt, 8, 3)
    }

    /**
     * [x, y, angle] of the body, or null for an unknown handle.
     */
    override fun getBodyTransform(body: Long): FloatArray? {
        val b = bodies[body] ?: return null
        return floatArrayOf(b.position.x, b.position.y, b.angle)
    }

    /**
     * A ball (revolute) joint between two bodies: the first handle is body A (PhysicsManager
     * passes the two bodies it joins), anchored at (ax, ay) on A and (x, y) on B, in body space.
     */
    override fun createJointBall(world: Long, body: Long, ax: Float, ay: Float, x: Float, y: Float): Long {
        val a = bodies.getValue(world)
        val b = bodies.getValue(body)
        val def = RevoluteJointDef()
        def.bodyA = a
        def.bodyB = b
        def.localAnchorA.set(ax, ay)
        def.localAnchorB.set(x, y)
        a.world.createJoint(def)
        return nextHandle++
    }

    private const val PLANE_HALF_LENGTH = 100000f
}
