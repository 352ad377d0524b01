package i9

import nativeapi.Box2dPhysicsNative
import nativeapi.PhysicsNative

/**
 * Owns the physics world. The native library is not in this build, so its jbox2d stand-in
 * (stubs/) serves; on a device this is rs.lib.android.RsAndroidNativePhysics.INSTANCE.
 */
class PhysicsManager(native: PhysicsNative) {

    /**
     * The world is made once, when the manager is constructed.
     */
    val world = PhysicsWorld(native, native.createWorld(0f, GRAVITY))

    companion object {
        const val GRAVITY = 9.8f

        @JvmStatic
        val instance: PhysicsManager by lazy { PhysicsManager(Box2dPhysicsNative) }
    }
}
