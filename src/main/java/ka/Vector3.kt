package ka

/**
 * A 3-vector (x, y, z), such as PhysicsActor's worldPosition; it is not the colour split ka.Color.
 */
class Vector3(x: Float, y: Float, z: Float) {
    /**
     * Kept in x, y, z order; values[0] is x.
     */
    val values = floatArrayOf(x, y, z)
}
