package geom

/**
 * A texture-coordinate rectangle; bounds() is the live array (u0, v0, u1, v1).
 */
class UvRect(u0: Float, v0: Float, u1: Float, v1: Float) {
    private val bounds = floatArrayOf(u0, v0, u1, v1)

    /**
     * The same array on every call; writing into it changes the rectangle.
     */
    fun bounds(): FloatArray = bounds
}
