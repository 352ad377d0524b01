package app.text

import android.graphics.Bitmap
import android.graphics.Rect
import androidfont.AndroidCharItem
import app.font.CharItem
import app.font.GlyphRasterizer
import app.font.StyledFont
import app.font.TextStyle
import device.DeviceInfo
import kotlin.math.ceil
import kotlin.math.roundToInt
import rs.lib.mp.pixi.Density

/**
 * A StyledFont whose glyphs GlyphRasterizer draws into the UI atlas. Each character, and each
 * joined run that TextLayout asks for, is drawn once and kept until the atlas texture reloads.
 */
class PixiStyledFont(fontManager: PixiFontManager, style: TextStyle) : StyledFont() {
    /**
     * Null after dispose; the getters then throw IllegalStateException from checkNotNull.
     */
    private var font: Font? = Font(GlyphRasterizer(fontManager, style))

    private val charItems = HashMap<Char, CharItem>()

    fun font(): Font? = font

    override fun getCharItem(c: Char): CharItem {
        // Each character is drawn once and then served from the cache until onTextureReload.
        return charItems.getOrPut(c) { checkNotNull(font).rasterizer.rasterizeChar(c) }
    }

    override fun getLineHeight(): Float {
        val rasterizer = checkNotNull(font).rasterizer
        return (rasterizer.descent - rasterizer.ascent).toFloat()
    }

    override fun getAscent(): Float = checkNotNull(font).rasterizer.ascent.toFloat()

    override fun onTextureReload() {
        // Both caches hold textures in the old atlas, so both are emptied.
        charItems.clear()
        font?.textItems?.clear()
    }

    override fun dispose() {
        // Caches are cleared before the font is dropped; any later getter throws.
        onTextureReload()
        font = null
    }

    /**
     * Draws whole strings, so that letters which join (Arabic) keep their joined shapes.
     */
    class Font(val rasterizer: GlyphRasterizer) {
        val textItems = HashMap<String, CharItem>()
        private val bounds = Rect()

        /**
         * The run s drawn as one item. As in GlyphRasterizer.rasterizeChar, a run without ink gets
         * a blank square as wide as its advance.
         */
        fun textItem(s: String): CharItem {
            textItems[s]?.let { return it }
            val paint = rasterizer.textPaint
            paint.getTextBounds(s, 0, s.length, bounds)
            var advance = paint.measureText(s)
            // A run with no advance gets 1, so the blank square is at least 1×1. Android's
            // createBitmap rejects a zero size.
            if (advance == 0f) {
                advance = 1f
            }
            val hasInk = bounds.width() > 0 && bounds.height() > 0
            // The same padding and offsets (1px border included) as rasterizeChar, so runs line
            // up with single glyphs.
            val padding = (Density.INSTANCE.getScale(DeviceInfo.density()) + 2).toInt()
            // Rounded up: an advance of 4.2 gives a 5×5 blank square.
            val side = ceil(advance).roundToInt()
            val bitmap = if (hasInk) {
                // Ink bounds of 20×30 with padding 4 give a 28×38 bitmap.
                Bitmap.createBitmap(bounds.width() + 2 * padding, bounds.height() + 2 * padding, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            }
            val item = AndroidCharItem(bitmap)
            item.advance = advance

            val canvas = rasterizer.canvas
            canvas.setBitmap(bitmap)
            // Blank runs get only this fill.
            canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), rasterizer.fillPaint)
            if (hasInk) {
                // The item offset is the ink's top-left less the padding, plus the 1px border. For
                // example, bounds.left 2 with padding 4 gives -1.
                item.x = (bounds.left - padding + 1).toFloat()
                item.y = (bounds.top - padding + 1).toFloat()
                // The baseline is placed so the ink's top-left lands at (padding, padding).
                // bounds.top is negative above the baseline, so a top of -30 puts the baseline at
                // padding + 30.
                canvas.drawText(s, (padding - bounds.left).toFloat(), (padding - bounds.top).toFloat(), paint)
            }
            item.setDebugText(s)
            item.texture = rasterizer.toTextureRegion(item)

            // Cached under the exact string; different runs never share an item.
            textItems[s] = item
            return item
        }
    }
}
