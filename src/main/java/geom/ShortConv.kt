package geom

/**
 * Packs a normalised 0..1 coordinate into the bits of an unsigned short (0..65535), the form the
 * GL reads back as a normalised GL_UNSIGNED_SHORT.
 */
object ShortConv {
    /**
     * Rounds to nearest: 0.5 gives 32768, which a signed Short holds as -32768 with the same bits.
     */
    fun floatToShort(value: Float): Short = (value * 65535f + 0.5f).toInt().toShort()
}
