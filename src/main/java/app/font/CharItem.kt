package app.font

import rs.lib.mp.pixi.Texture

/**
 * One glyph (or joined run) placed in the atlas: the pen moves by advance, and the glyph's region
 * is drawn at (x, y) from the pen position on the baseline.
 */
open class CharItem {
    var advance = 0f
    var x = 0f
    var y = 0f
    /**
     * Null until a region is assigned.
     */
    var texture: Texture? = null
}
