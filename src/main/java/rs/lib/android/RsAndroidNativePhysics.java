/*
 * Binds the PhysicsNative interface to JNI native methods, so each call runs code in a native
 * library and throws UnsatisfiedLinkError if its symbols are not bound. Worlds, bodies and joints
 * cross the boundary as long handles. The constructor is private, so INSTANCE is the only object.
 */
package rs.lib.android;

import nativeapi.PhysicsNative;

public final class RsAndroidNativePhysics implements PhysicsNative {
    public static final RsAndroidNativePhysics INSTANCE = new RsAndroidNativePhysics();

    private RsAndroidNativePhysics() {
    }

    /**
     * Parameters list y before x for position and anchor alike, so callers must pass them in that
     * order.
     */
    @Override
    public native long createBody(long world, float mass, float y, float x, float dx, float dy, float anchorY, float anchorX, float rotationRad);

    @Override
    public native long createWorld(float gravityX, float gravityY);

    @Override
    public native void destroyWorld(long world);

    @Override
    public native void clearWorld(long world);

    @Override
    public native void applyTorque(long body, float torque);

    @Override
    public native void updateWorld(long world, float dt);

    @Override
    public native float[] getBodyTransform(long body);

    @Override
    public native void addBoxShape(long body, float extentY, float extentX, float rotationRad);

    @Override
    public native void addPlaneShape(long body, float rotationRad);

    @Override
    public native long createJointBall(long world, long body, float ax, float ay, float x, float y);
}
