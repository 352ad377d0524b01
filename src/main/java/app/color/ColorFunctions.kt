package app.color

import color.ColorTransforms

/**
 * The colour transform operations of ColorTransforms as functions.
 */
fun createColorTransform(): FloatArray = ColorTransforms.create()

/**
 * out = a then b.
 */
fun multiplyTransforms(a: FloatArray, b: FloatArray, out: FloatArray) {
    ColorTransforms.concat(a, b, out)
}

/**
 * RGB multipliers of white blended toward color (0xRRGGBB) by s, no offsets.
 */
fun setTransformBlend(ct: FloatArray, color: Int, s: Float) = ColorTransforms.setColor(ct, color, s)

/**
 * RGB multipliers of color (0xRRGGBB), no offsets.
 */
fun setTransformColor(ct: FloatArray, color: Int) = ColorTransforms.tint(ct, color)

/**
 * Keeps the RGB and adds color (0xRRGGBB) at strength s on top.
 */
fun setTransformTint(ct: FloatArray, color: Int, s: Float) {
    // Channel i reads byte 16 - 8i (red, green, blue). Multipliers go to 0..2 and offsets to 4..6;
    // alpha is untouched. For example, 0xff8000 at s 0.5 gives multipliers 0.5 and offsets 0.5,
    // about 0.25, and 0.
    for (i in 0..2) {
        ct[i] = 1f - s
        ct[i + 4] = ((color shr (16 - 8 * i)) and 0xff) / 255f * s
    }
}
