package app.physics

import nativeapi.Box2dPhysicsNative
import nativeapi.PhysicsNative

/**
 * The landscape's physics engine; its adapter hands the landscape's calls on to the native physics
 * library.
 */
class PhysicsEngine private constructor(native: PhysicsNative) {
    private val adapter = Adapter(native)

    fun getAdapter(): Adapter = adapter

    /**
     * createBody takes y before x, in the native call's own order. Worlds and bodies are native
     * handles passed as Long.
     */
    class Adapter(private val native: PhysicsNative) {
        /**
         * A world with gravity (m/s², pointing down the screen); step is its time step in s, which
         * the world's owner passes to each update.
         */
        fun createWorld(gravity: Float, step: Float): Long = native.createWorld(0f, gravity)

        fun clearWorld(world: Long) = native.clearWorld(world)

        fun destroyWorld(world: Long) = native.destroyWorld(world)

        /**
         * A body at (x, y), unmoving and not turned; mass 0 makes it static.
         */
        fun createBody(world: Long, mass: Float, y: Float, x: Float): Long =
            native.createBody(world, mass, y, x, 0f, 0f, 0f, 0f, 0f)

        /**
         * The rotation is in radians.
         */
        fun addPlaneShape(body: Long, rotationRad: Float) = native.addPlaneShape(body, rotationRad)
    }

    companion object {
        /**
         * The native library is first touched on the first getInstance call. Kotlin's lazy is
         * synchronized by default, so all threads share one engine.
         */
        private val engine by lazy { PhysicsEngine(Box2dPhysicsNative) }

        @JvmStatic
        fun getInstance(): PhysicsEngine = engine
    }
}
