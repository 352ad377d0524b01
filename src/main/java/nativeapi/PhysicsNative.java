package nativeapi;

/**
 * The native physics library's calls (RsAndroidNativePhysics binds them). Worlds and bodies are
 * opaque long handles.
 */
public interface PhysicsNative {
    /**
     * Position and anchor take y before x, while dx and dy take x first.
     */
    long createBody(long world, float mass, float y, float x, float dx, float dy, float anchorY, float anchorX, float rotationRad);

    long createWorld(float gravityX, float gravityY);

    void destroyWorld(long world);

    void clearWorld(long world);

    void applyTorque(long body, float torque);

    void updateWorld(long world, float dt);

    float[] getBodyTransform(long body);

    /**
     * Extents are y first, then x.
     */
    void addBoxShape(long body, float extentY, float extentX, float rotationRad);

    void addPlaneShape(long body, float rotationRad);

    /**
     * Unlike createBody, this call takes x before y.
     */
    long createJointBall(long world, long body, float ax, float ay, float x, float y);
}
