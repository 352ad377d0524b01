/*
 * Converts packed colours to HSB and back: argbToHsb fills a caller-supplied HsbColor, so one
 * object can be reused, and hsbToArgb packs such an object, alpha included.
 */
package color

/**
 * 0xAARRGGBB to hue, saturation, brightness and back.
 */
object ColorSpace {
    @JvmStatic
    fun argbToHsb(argb: Int, out: HsbColor) {
        val r = ((argb shr 16) and 0xff) / 255f
        val g = ((argb shr 8) and 0xff) / 255f
        val b = (argb and 0xff) / 255f
        val max = maxOf(r, g, b)
        val d = max - minOf(r, g, b)
        out.brightness = max
        out.saturation = if (max == 0f) 0f else d / max
        // Hue in degrees from the largest channel, 0 for grey; r 1, g 0, b 0.5 gives -30, which is
        // wrapped to 330 below.
        var h = when {
            d == 0f -> 0f
            max == r -> 60f * (((g - b) / d) % 6f)
            max == g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
        if (h < 0f) h += 360f
        out.hue = h
        out.alpha = ColorMath.alphaOf(argb)
    }

    @JvmStatic
    fun hsbToArgb(c: HsbColor): Int {
        val v = c.brightness.coerceIn(0f, 1f)
        val s = c.saturation.coerceIn(0f, 1f)
        // Wraps any hue, negative too, into 0..360, then into 60-degree sectors 0..6; -30 gives
        // 5.5.
        val h = ((c.hue % 360f) + 360f) % 360f / 60f
        val x = v * s * (1f - Math.abs(h % 2f - 1f))
        val k = v * s
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(k, x, 0f)
            1 -> Triple(x, k, 0f)
            2 -> Triple(0f, k, x)
            3 -> Triple(0f, x, k)
            4 -> Triple(x, 0f, k)
            else -> Triple(k, 0f, x)
        }
        val m = v - k
        val rgb = (Math.round((r + m) * 255) shl 16) or (Math.round((g + m) * 255) shl 8) or Math.round((b + m) * 255)
        return ColorMath.withAlpha(rgb, c.alpha)
    }
}
