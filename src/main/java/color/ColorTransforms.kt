package color

/**
 * A colour transform is 8 floats: RGBA multipliers 0..3, then RGBA offsets 4..7 (0..1 units).
 */
object ColorTransforms {
    /** Adds v to each colour channel. */
    fun setBrightness(ct: FloatArray, v: Float) {
        // Multipliers and the alpha offset ct[7] are untouched.
        ct[4] = v
        ct[5] = v
        ct[6] = v
    }

    /**
     * The identity transform: multipliers 1, offsets 0.
     */
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun copy(src: FloatArray, dst: FloatArray) {
        System.arraycopy(src, 0, dst, 0, 8)
    }

    fun newTransform(): FloatArray = create()

    fun copyTo(src: FloatArray, dst: FloatArray) = copy(src, dst)

    /**
     * a = a then b.
     */
    fun multiply(a: FloatArray, b: FloatArray): FloatArray = concat(a, b, a)

    fun multiply(a: FloatArray, b: FloatArray, dst: FloatArray): FloatArray = concat(a, b, dst)

    /**
     * RGB multipliers of the colour 0xRRGGBB, no offsets; alpha is kept.
     */
    fun setColor(ct: FloatArray, color: Int) = setLight(ct, color)

    /**
     * Keeps the RGB and adds color (0xRRGGBB) at strength s on top.
     */
    fun setTint(ct: FloatArray, color: Int, s: Float) = app.color.setTransformTint(ct, color, s)

    /**
     * Applies a first, then b, into dst, which may be a or b. Returns dst.
     */
    fun concat(a: FloatArray, b: FloatArray, dst: FloatArray): FloatArray {
        // a's offset is scaled by b's multiplier, then b's offset is added. a with mul 0.5 and off
        // 0.2, then b with mul 2 and off 0.1, gives mul 1 and off 0.5.
        for (i in 0..3) {
            val mul = a[i] * b[i]
            val off = a[i + 4] * b[i] + b[i + 4]
            // Each index is read before it is written, so dst may be a or b.
            dst[i] = mul
            dst[i + 4] = off
        }
        return dst
    }

    /**
     * RGB multipliers of the colour 0xRRGGBB at strength phase (0 or less: white, 1 or more: the
     * colour), no offsets; alpha is kept.
     */
    fun setColor(ct: FloatArray, color: Int, phase: Float) {
        val f = phase.coerceIn(0f, 1f)
        for (i in 0..2) {
            // Phase 0.5 on a channel of 0x80 gives 1 + (0.502 - 1) × 0.5, about 0.75.
            ct[i] = 1f + (((color shr (16 - 8 * i)) and 0xff) / 255f - 1f) * f
            ct[i + 4] = 0f
        }
    }

    /**
     * a = a then b.
     */
    fun concat(a: FloatArray, b: FloatArray): FloatArray = concat(a, b, a)

    /**
     * RGB multipliers of the colour 0xRRGGBB, no offsets; alpha is kept.
     */
    fun tint(ct: FloatArray, color: Int) = setLight(ct, color)

    fun applyTint(ct: FloatArray, color: Int) = setLight(ct, color)

    fun combine(a: FloatArray, b: FloatArray, dst: FloatArray): FloatArray = concat(a, b, dst)

    /**
     * Multiplies RGB by the light colour 0xRRGGBB and clears the offsets; alpha is kept.
     */
    fun setLight(ct: FloatArray, light: Int) {
        // The alpha multiplier ct[3] and the alpha offset ct[7] are kept.
        ct[0] = ((light shr 16) and 0xff) / 255f
        ct[1] = ((light shr 8) and 0xff) / 255f
        ct[2] = (light and 0xff) / 255f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
    }

    /**
     * RGB multipliers: color (0xRRGGBB) mixed towards tint's RGB by tint's alpha (0xAARRGGBB; 0
     * alpha leaves color as it is); alpha multiplier `alpha`; no offsets.
     */
    fun setTint(ct: FloatArray, color: Int, tint: Int, alpha: Float = 1f) {
        // ushr keeps the alpha positive for tints whose top bit is set.
        val a = ((tint ushr 24) and 0xff) / 255f
        for (i in 0..2) {
            val shift = 16 - i * 8
            val c = ((color shr shift) and 0xff) / 255f
            val t = ((tint shr shift) and 0xff) / 255f
            // A colour red of 0 and a tint red of 0xFF at alpha 0x80 give about 0.5.
            ct[i] = c + (t - c) * a
            ct[i + 4] = 0f
        }
        // Unlike setLight and setColor, this sets the alpha multiplier and clears the alpha
        // offset.
        ct[3] = alpha
        ct[7] = 0f
    }

    /**
     * RGB multipliers between bottom (f 0) and top (f 1), both 0xRRGGBB; alpha 1, no offsets.
     */
    fun fillColorTransform(ct: FloatArray, top: Int, bottom: Int, f: Float) {
        for (i in 0..2) {
            val shift = 16 - i * 8
            val b = ((bottom shr shift) and 0xff) / 255f
            // f 0.25 with bottom 0 and top 0xFF on a channel gives 0.25.
            ct[i] = b + (((top shr shift) and 0xff) / 255f - b) * f
            ct[i + 4] = 0f
        }
        ct[3] = 1f
        ct[7] = 0f
    }

    /**
     * Writes color (0xRRGGBB) as r, g, b in 0..1 and alpha into the first four floats of rgba.
     */
    fun setColorTransform(rgba: FloatArray, color: Int, alpha: Float) {
        // Writes only the first four floats; the offsets are left as they are.
        rgba[0] = ((color shr 16) and 0xff) / 255f
        rgba[1] = ((color shr 8) and 0xff) / 255f
        rgba[2] = (color and 0xff) / 255f
        rgba[3] = alpha
    }
}
