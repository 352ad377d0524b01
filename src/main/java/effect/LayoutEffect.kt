package effect

/**
 * A text shadow: each glyph is drawn again behind the text, moved by (x, y), in one colour.
 */
class LayoutEffect(val x: Float, val y: Float, private val color: Int, private val alpha: Float) {
    /**
     * Colour and alpha are read through these; x and y are public.
     */
    fun color(): Int = color

    fun alpha(): Float = alpha
}
