package app.font

/**
 * A font family and size in pixels. FontManager keeps one StyledFont per style, so equal styles
 * share their glyphs.
 */
data class TextStyle(val fontFamily: String, val fontSize: Float) {
    /**
     * Int sizes become floats, so 16 and 16f make equal styles and share glyphs.
     */
    constructor(fontFamily: String, fontSize: Int) : this(fontFamily, fontSize.toFloat())
}
