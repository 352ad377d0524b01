package ka

/**
 * A 3-vector (x, y, z). PhysicsActor imports it as Color (its worldPosition); it is not the colour
 * split ka.Color.
 */
class Vector3(x: Float, y: Float, z: Float) {
    val values = floatArrayOf(x, y, z)
}
