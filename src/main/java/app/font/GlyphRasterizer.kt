/*
 * Draws one character of a given TextStyle into its own ARGB bitmap with Android's text APIs,
 * reserves space for it in the FontManager's atlas and returns a CharItem whose texture is a
 * sub-region of that atlas. The pixel upload is posted to the renderer's GL thread, so it happens
 * after rasterizeChar returns, and only that upload recycles the bitmap and clears it from the
 * CharItem. The paints, canvas and one-char buffers are reused by every call. The FontManager must
 * be a PixiFontManager, because uploadGlyph casts it to get the renderer.
 */
package app.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import androidfont.AndroidCharItem
import app.text.PixiFontManager
import debug.DebugFlags
import device.DeviceInfo
import gl.GlConstants
import kotlin.math.ceil
import kotlin.math.roundToInt
import rs.lib.mp.pixi.Density
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

class GlyphRasterizer(private val fontManager: FontManager, private val style: TextStyle) {
    private var glErrorReported = false

    /**
     * Border width that toTextureRegion trims from each side of the glyph bitmap when it builds
     * the atlas region.
     */
    private val padding = 1

    val textPaint = TextPaint()
    val fillPaint = Paint()
    val canvas = Canvas()

    private val textBounds = Rect()
    private val charBuffer = CharArray(1)
    private val widthBuffer = FloatArray(1)

    init {
        textPaint.typeface = Typeface.create(style.fontFamily, Typeface.NORMAL)
        textPaint.isAntiAlias = true
        // Glyphs are drawn in opaque white on a background filled with color 0, which is fully
        // transparent.
        textPaint.color = 0xffffffff.toInt()
        textPaint.textSize = style.fontSize
        fillPaint.color = 0x0
        fillPaint.style = Paint.Style.FILL
    }

    /**
     * Android's font metrics give the ascent as a negative offset above the baseline.
     */
    val ascent: Int
        get() = textPaint.fontMetricsInt.ascent

    val descent: Int
        get() = textPaint.fontMetricsInt.descent

    fun rasterizeChar(c: Char): CharItem {
        this.charBuffer[0] = c
        // The width is the pen advance; the bounds are the ink box relative to the baseline
        // origin, so top is usually negative.
        textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, textBounds)

        val letterL = textBounds.left
        val letterT = textBounds.top
        val letterW = textBounds.width()
        val letterH = textBounds.height()
        var letterAdvance = widthBuffer[0]
        // A zero advance becomes 1 so the whitespace bitmap below is at least 1x1, since
        // createBitmap rejects a zero size.
        if (letterAdvance == 0f) {
            letterAdvance = 1f
        }
        // Characters with an empty ink box count as whitespace: nothing is drawn, but they still
        // get a bitmap and an atlas region.
        val isWhiteSpace = Character.isWhitespace(c.toInt()) || letterW == 0 || letterH == 0

        // The padding grows with display density. This local value shadows the 1px field; the
        // offsets below subtract it and add the field back.
        val padding = (Density.INSTANCE.getScale(DeviceInfo.density()) + 2).toInt()

        val bitmapWidth: Int
        val bitmapHeight: Int

        if (isWhiteSpace) {
            // A square bitmap sized to the rounded-up advance; an advance of 5.3 gives 6x6.
            bitmapWidth = ceil(letterAdvance).roundToInt()
            bitmapHeight = ceil(letterAdvance).roundToInt()
        } else {
            // With a density scale of 2 the local padding is 4, so a glyph 10 px wide gets an 18
            // px wide bitmap.
            bitmapWidth = letterW + 2 * padding
            bitmapHeight = letterH + 2 * padding
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException(
                    "letterW=" + letterW + ", letterH=" + letterH + ", "
                            + "text=" + String(charBuffer) + " "
                            + "bitmap width and height must be > 0"
                )
            }
        }

        val charItem =
            AndroidCharItem(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))

        charItem.advance = letterAdvance

        if (!isWhiteSpace) {
            // The offset is taken relative to the pen position. The 1px field is added back
            // because the atlas region later drops the 1px border, so drawing still lines up with
            // the glyph.
            charItem.x = (letterL - padding + this.padding.toFloat())
            // Example: letterL 1, local padding 4 and field 1 give x = 1 - 4 + 1 = -2.
            charItem.y = (letterT - padding + this.padding.toFloat())
        }

        canvas.setBitmap(charItem.bitmap)

        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), fillPaint)
        if (!isWhiteSpace) {
            // Drawing at (padding - letterL, padding - letterT) puts the ink's top-left exactly
            // padding pixels inside the bitmap; with letterT -12 and padding 4 the baseline lands
            // at y 16.
            canvas.drawText(
                charBuffer,
                0,
                1,
                (padding - letterL).toFloat(),
                (padding - letterT).toFloat(),
                textPaint
            )
        }

        charItem.setDebugText(charBuffer.concatToString())

        // Reserves atlas space and queues the upload; the bitmap stays on the CharItem until the
        // GL task runs.
        charItem.texture = toTextureRegion(charItem)

        return charItem
    }

    fun toTextureRegion(charItem: CharItem): Texture {
        // A CharItem of any other type throws ClassCastException here.
        charItem as AndroidCharItem

        val bitmap = checkNotNull(charItem.bitmap)

        val size = Point(bitmap.width.toFloat(), bitmap.height.toFloat())

        // May start a new atlas row, or throw if the texture has a GL id and the row would pass
        // its bottom.
        val xy = fontManager.reserveRegion(size)

        val texture = fontManager.getBaseTexture()

        val coords = xy.toArray()
        uploadGlyph(texture, coords[0].toInt(), coords[1].toInt(), charItem)

        // Marked now, while the pixels are written later on the GL thread.
        texture.markMipmapsDirty()

        // The region excludes the 1px border around the glyph bitmap
        val region = Rectangle(
            coords[0] + padding,
            coords[1] + padding,
            (bitmap.width - padding - padding).toFloat(),
            (bitmap.height - padding - padding).toFloat()
        )

        return Texture(fontManager.getBaseTexture(), region)
    }

    private fun uploadGlyph(texture: MpTexture, x: Int, y: Int, charItem: AndroidCharItem) {
        // Checked on the calling thread before posting: error() throws IllegalStateException if
        // the renderer's texture manager doesn't hold the atlas texture.
        val renderer = (fontManager as PixiFontManager).renderer
        if (!renderer.textureManager().textures().contains(texture)) {
            error("TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.name)
        }
        // The coordinates and CharItem are captured by the posted task, which runs later on the GL
        // thread.
        renderer.postToGl {
            doUploadGlyph(texture, charItem, x, y)
        }
    }

    private fun doUploadGlyph(texture: MpTexture, charItem: AndroidCharItem, x: Int, y: Int) {
        if (DebugFlags.glLog) {
            GlConstants.trace("before texSubImage2D()")
        }

        // If the texture was disposed before the task ran, nothing is uploaded and the bitmap
        // stays on the CharItem.
        if (texture.isDisposed) return

        if (texture.glId == -1) {
            throw IllegalStateException("Attempt to draw to a texture not existing in Open GL, " + "char=" + "\"" + charItem.getCharacter() + "\"")
        }
        // A null bitmap means there is nothing to upload.
        val bitmap = charItem.bitmap ?: return

        // texSubImage2D writes into the texture bound to GL_TEXTURE_2D, so the atlas is bound to
        // unit 0 first.
        texture.bindToUnit(0)
        GLUtils.texSubImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            x,
            y,
            bitmap,
            GLES20.GL_RGBA,
            GlConstants.textureFormat()
        )

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        if (DebugFlags.glLog) {
            GlConstants.trace(
                "glTexSubImage2D, x=" + x + ", y=" + y
                        + ", bitmap.width=" + bitmapWidth
                        + ", bitmap.height=" + bitmapHeight
                        + ", baseTexture.width=" + texture.width
                        + ", baseTexture.height=" + texture.height
            )

            // The GL error state is only read when the debug log flag is on.
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR && !glErrorReported) {
                throw IllegalStateException("glTexSubImage2D, GLES20 error=$error")
            }
        }

        // Recycling frees the pixel memory; clearing the field makes any later upload of this item
        // return at the null check.
        bitmap.recycle()

        charItem.bitmap = null
    }
}
