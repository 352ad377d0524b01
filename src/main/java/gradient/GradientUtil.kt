package gradient

import color.ArgbColor

object GradientUtil {
    /**
     * The colour at position (0..255) of stops sorted by position: linear between the two stops
     * around it, the end stop's colour beyond the ends.
     */
    @JvmStatic
    fun evaluate(stops: List<GradientStop>, position: Float, out: ArgbColor): ArgbColor {
        var i = 0
        // Stops at the first stop whose successor is not below position. An empty list throws.
        while (i < stops.size - 1 && stops[i + 1].getPosition() < position) i++
        val a = stops[i]
        val b = stops[minOf(i + 1, stops.size - 1)]
        val span = b.getPosition() - a.getPosition()
        // Two stops at the same position snap to one colour, with no blend.
        val f = if (span <= 0f) (if (position < a.getPosition()) 0f else 1f) else ((position - a.getPosition()) / span).coerceIn(0f, 1f)
        var rgb = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val ca = (a.getColor() shr shift) and 0xff
            val cb = (b.getColor() shr shift) and 0xff
            // Channels 0x00 and 0xff at f 0.5 give 127.5, which rounds to 128.
            rgb = rgb or (Math.round(ca + (cb - ca) * f) shl shift)
        }
        out.color = rgb
        out.alpha = a.getAlpha() + (b.getAlpha() - a.getAlpha()) * f
        return out
    }
}
