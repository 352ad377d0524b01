package color

/**
 * A colour 0xRRGGBB with a separate alpha 0..1.
 */
class ArgbColor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 1f) {
    /**
     * The colour with the alpha in its top byte.
     */
    val argb: Int
        get() = ColorMath.withAlpha(color, alpha)
}
