package color

object ColorMath {
    /**
     * The alpha byte of 0xAARRGGBB as 0..1.
     */
    @JvmStatic
    fun alphaOf(argb: Int): Float = ((argb ushr 24) and 0xff) / 255f

    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int =
        (Math.round(alpha.coerceIn(0f, 1f) * 255f) shl 24) or (color and 0xffffff)
}
