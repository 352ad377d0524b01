package color

/**
 * A colour transform is 8 floats: RGBA multipliers 0..3, then RGBA offsets 4..7 (0..1 units).
 */
object ColorTransforms {
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun copy(src: FloatArray, dst: FloatArray) {
        System.arraycopy(src, 0, dst, 0, 8)
    }

    /**
     * Applies a first, then b, into dst, which may be a or b. Returns dst.
     */
    fun concat(a: FloatArray, b: FloatArray, dst: FloatArray): FloatArray {
        for (i in 0..3) {
            val mul = a[i] * b[i]
            val off = a[i + 4] * b[i] + b[i + 4]
            dst[i] = mul
            dst[i + 4] = off
        }
        return dst
    }

    /**
     * Multiplies RGB by the light colour 0xRRGGBB and clears the offsets; alpha is kept.
     */
    fun setLight(ct: FloatArray, light: Int) {
        ct[0] = ((light shr 16) and 0xff) / 255f
        ct[1] = ((light shr 8) and 0xff) / 255f
        ct[2] = (light and 0xff) / 255f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
    }
}
