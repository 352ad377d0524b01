package gradient

/**
 * A gradient stop: colour 0xRRGGBB with alpha 0..1 at a position on the 0..255 scale.
 */
class GradientStop(private val color: Int, private val position: Float, private val alpha: Float = 1f) {
    fun getColor(): Int = color

    fun getPosition(): Float = position

    /**
     * This is 1 (opaque) unless given at construction.
     */
    fun getAlpha(): Float = alpha
}
