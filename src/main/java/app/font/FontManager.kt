/*
 * Hands out one StyledFont per TextStyle, created on first request through the abstract createFont
 * and then cached, and manages the shared atlas texture that glyph regions are packed into row by
 * row. setAtlas must be given a non-null atlas before getBaseTexture or reserveRegion is called,
 * since both go through checkNotNull on it. When the atlas texture's changeEvent fires, the
 * packing cursor rewinds to the first free row, each cached font is told to reload, and
 * reloadEvent is dispatched last. dispose releases the cached fonts and detaches from the atlas.
 */
package app.font

import rs.core.event.EventDispatcher
import rs.core.log
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.UiAtlas

abstract class FontManager {
    abstract fun createFont(fontManager: FontManager, style: TextStyle): StyledFont

    /**
     * Dispatched only after the cursor reset and every font's reload, so listeners that lay out
     * again already see the reset fonts.
     */
    val reloadEvent = EventDispatcher()

    // Row where glyph placement starts, below the atlas' reserved area
    private var firstRowY: Int = 0

    /**
     * The cursor is the top-left corner of the next region; rowHeight is the tallest region placed
     * in the current row, used to step down when a row wraps.
     */
    private var cursorX = 0
    private var cursorY: Int = 0
    private var rowHeight: Int = 0
    private var atlas: UiAtlas? = null
    /**
     * Keyed by TextStyle, so styles that compare equal share one font instance.
     */
    private val styleFonts = HashMap<TextStyle, StyledFont>()

    /**
     * Kept in a field so the same lambda instance can later be removed from the old atlas's
     * changeEvent; a new lambda would not match.
     */
    private val reloadHandler: () -> Unit = {
        onTextureReload()
    }

    private fun onTextureReload() {
        log("FontManager.onTextureReload()")
        cursorX = 0
        // firstRowY is the atlas' reserved size: the first row starts just below it.
        cursorY = firstRowY
        rowHeight = 0
        for (fn in styleFonts.values) {
            fn.onTextureReload()
        }
        reloadEvent.dispatch()
    }

    fun dispose() {
        for (fn in styleFonts.values) {
            fn.dispose()
        }
        setAtlas(null)
    }

    fun getFont(style: TextStyle): StyledFont {
        var result = styleFonts[style]
        if (result == null) {
            result = createFont(this, style)
            styleFonts[style] = result
        }
        return result
    }

    fun getBaseTexture(): MpTexture {
        val atlas = checkNotNull(this.atlas)
        return atlas.texture
    }

    // Places regions row by row in the atlas texture, with a 1px gap
    fun reserveRegion(size: Point): Point {
        // Wraps to a new row when the region plus its gap would reach the right edge. For example,
        // with width 256, cursorX 250 and size.x 5, 250+5+1 = 256 wraps, and cursorY moves down by
        // rowHeight+1.
        if (cursorX + size.x + 1 >= getBaseTexture().width) {
            cursorX = 0
            cursorY += rowHeight + 1
            rowHeight = 0
        }

        // The height check is skipped while the texture has no GL id (glId -1).
        if (getBaseTexture().glId != -1 && cursorY + size.y + 1 >= getBaseTexture().height) {
            throw IllegalStateException("Font char subtexture reserved out of bounds")
        }

        val point = Point(cursorX, cursorY)

        // size.x is truncated by toInt, and the extra 1 leaves a gap column before the next
        // region.
        cursorX += size.x.toInt() + 1
        rowHeight = Math.max(size.y.toInt(), rowHeight)

        return point
    }

    fun setAtlas(value: UiAtlas?) {
        // Setting the same atlas again keeps the cursor, so regions already reserved stay valid.
        if (atlas == value) {
            return
        }

        // The listener is taken off the old atlas before switching, so reloads of a texture no
        // longer in use don't reset the cursor.
        atlas?.texture?.changeEvent?.removeListener(reloadHandler)
        atlas = value
        if (atlas != null) {
            firstRowY = atlas!!.reservedSize
            cursorX = 0
            cursorY = firstRowY
            rowHeight = 0

            atlas!!.texture.changeEvent.addListener(reloadHandler)
        }
    }
}
