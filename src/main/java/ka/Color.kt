package ka

/**
 * A colour 0xRRGGBB split into its channels as 0..1 floats.
 */
class Color(value: Int) {
    /**
     * 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0; bits above the low 24 are ignored.
     */
    val rgb = floatArrayOf(
        ((value shr 16) and 0xff) / 255f,
        ((value shr 8) and 0xff) / 255f,
        (value and 0xff) / 255f
    )
}
