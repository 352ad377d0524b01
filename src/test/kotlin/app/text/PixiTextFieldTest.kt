package app.text

import android.os.Looper
import androidfont.AndroidCharItem
import app.font.CharItem
import app.font.FontManager
import app.font.StyledFont
import app.font.TextField
import app.font.TextStyle
import atlas.AtlasStructure
import d8.LayoutSettings
import effect.LayoutEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.UiAtlas
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class PixiTextFieldTest {
    private lateinit var stage: Stage
    private lateinit var atlas: UiAtlas

    @Before
    fun setUp() {
        // The renderer needs a current thread controller. tearDown resets it to null.
        Clock.setCurrentThreadController(ThreadController("gl"))
        val renderer = Renderer("test")
        renderer.setContextBound(true)
        stage = object : Stage(renderer) {}
        val texture = MpTexture("ui", renderer.textureManager(), 512, 512, 4, 0, 0)
        // Glyph rows start 2 px below the "reserved" frame, at y 42.
        atlas = UiAtlas(texture, AtlasStructure(listOf(AtlasStructure.Entry("reserved", "0", "40", "8", "8", null, null))), 0)
        stage.uiAtlas = atlas
    }

    @After
    fun tearDown() {
        // A static flag, reset so that later tests start without text layout.
        LayoutSettings.useTextLayout = false
        stage.removeChildren()
        stage.dispose()
        Clock.setCurrentThreadController(null)
    }

    /**
     * Sprites hidden by maxLines, for example, are left out.
     */
    private fun glyphs(tf: TextField) = tf.charSprites.filter { it.isVisible }

    @Test
    fun laysOutGlyphsRasterizedIntoTheUiAtlas() {
        val tf = PixiTextField(TextStyle("sans-serif", 20f))
        stage.addChild(tf)
        val font = tf.getFont()
        // Wraps once the space is passed, so "cd" goes to a second line.
        tf.wrapWidth = font.getCharItem('a').advance + font.getCharItem('b').advance + font.getCharItem(' ').advance / 2
        tf.text = "ab cd"
        tf.alignment = TextField.RIGHT
        tf.shadowStyle = LayoutEffect(2f, 3f, 0x000000, 0.5f)
        tf.frameUpdate(0L)

        // With an alignment, the line starts end with the glyph count.
        assertEquals(listOf(0, 2, 4), tf.lineStartIndices)
        assertEquals(2 * font.getLineHeight(), tf.height, 0f)
        val glyphs = glyphs(tf)
        assertEquals(4, glyphs.size)
        val c = font.getCharItem('c')
        // With right alignment, a glyph's x is its offset minus its line's width, so each line
        // ends at x 0.
        assertEquals(c.x - tf.lineWidths[1], glyphs[2].x, 0.001f)
        // The second line sits one line height lower, with its baseline at −ascent.
        assertEquals(-font.getAscent() + font.getLineHeight() + c.y, glyphs[2].y, 0.001f)
        for (glyph in glyphs) {
            val region = glyph.requireRegion()
            assertSame(atlas.texture, region.mpTexture)
            // Glyphs never overlap the reserved area at the top of the atlas.
            assertTrue(region.frame.y > atlas.reservedSize)
        }
        // Each glyph is placed once, in its own spot of the row.
        assertEquals(4, glyphs.map { it.requireRegion().frame.x }.distinct().size)

        // Shadows sit behind the glyphs, moved by the effect's offset.
        val shadows = tf.getChildAt(0) as DisplayObjectContainer
        assertEquals(4, shadows.children.size)
        val shadow = shadows.getChildAt(2) as RegionImage
        // The shadow is shifted by the effect's x offset of 2 and takes its alpha of 0.5.
        assertEquals(glyphs[2].x + 2f, shadow.x, 0.001f)
        assertEquals(0.5f, shadow.alpha, 0f)

        // The queued uploads copy each glyph into the GL texture and free its bitmap.
        assertNotNull((font.getCharItem('a') as AndroidCharItem).bitmap)
        // Running the queued uploads is what frees each glyph's bitmap.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull((font.getCharItem('a') as AndroidCharItem).bitmap)
    }

    @Test
    fun textLayoutShowsRightToLeftRunsReversedAndJoined() {
        LayoutSettings.useTextLayout = true
        val tf = PixiTextField(TextStyle("sans-serif", 20f))
        stage.addChild(tf)
        tf.text = "abc \u05d0\u05d1\u05d2"
        tf.frameUpdate(0L)

        // The Hebrew word is one joined glyph; the line reads right to left with "abc" kept in order.
        val byX = tf.charSprites.sortedBy { it.x }.map { it.name }
        // The joined Hebrew glyph is named after its first letter and sits leftmost.
        assertEquals(listOf("\u05d0", " ", "a", "b", "c"), byX)
        assertEquals(1, tf.lineWidths.size)
        // The joined word at the end is measured too, so it wraps to a line of its own.
        val font = tf.getFont()
        // "abc " plus 0.5 px leaves no room for the joined word, so the word moves to a second
        // line.
        tf.wrapWidth = "abc ".sumOf { font.getCharItem(it).advance.toDouble() }.toFloat() + 0.5f
        tf.frameUpdate(0L)
        assertEquals(2, tf.lineWidths.size)
    }

    /**
     * Every glyph is 10 wide, so widths are easy to follow.
     */
    private fun fixedField(text: String): TextField {
        val texture = MpTexture("fixed", stage.renderer.textureManager(), 64, 64, 4, 0, 0)
        val item = CharItem()
        item.advance = 10f
        item.texture = Texture(texture, Rectangle(0f, 0f, 10f, 10f))
        val font = object : StyledFont() {
            override fun getCharItem(c: Char) = item
            override fun getLineHeight() = 12f
            override fun getAscent() = -9f
            override fun onTextureReload() {}
            override fun dispose() {}
        }
        val manager = object : FontManager() {
            override fun createFont(fontManager: FontManager, style: TextStyle) = font
        }
        return object : TextField(manager, text, TextStyle("fixed", 10f)) {}
    }

    @Test
    fun wrapsAtSpacesFeedsAndIdeographsAndStopsAtMaxLines() {
        val tf = fixedField("aaa bbb ccc")
        // 75 px fits "aaa bbb" (7 × 10 = 70) but not "ccc" as well, which wraps to a 30 px line.
        // The height is 2 × 12 = 24.
        tf.wrapWidth = 75f
        assertEquals(70f, tf.width, 0f)
        assertEquals(listOf(0, 7), tf.lineStartIndices)
        assertEquals(listOf(70f, 30f), tf.lineWidths)
        assertEquals(24f, tf.height, 0f)

        // One line: height 12, and only the first 7 sprites stay visible.
        tf.maxLines = 1
        assertEquals(12f, tf.height, 0f)
        assertEquals(7, glyphs(tf).size)
        assertFalse(tf.charSprites[7].isVisible)

        // Trailing spaces before a line feed are dropped.
        tf.maxLines = -1
        tf.text = "ab  \ncd"
        // A NaN wrap width turns wrapping off, so "ab" alone gives 20 px.
        tf.wrapWidth = Float.NaN
        assertEquals(20f, tf.width, 0f)
        assertEquals(listOf(0, 2), tf.lineStartIndices)
        // Only spaces and line feeds left: no more lines, no glyphs.
        tf.text = "ab\n"
        // A trailing line feed adds no line, so the height is one line of 12.
        assertEquals(12f, tf.height, 0f)
        tf.text = "     "
        assertEquals(0f, tf.width, 0f)

        // Ideographs break anywhere; a word without a break point overflows.
        tf.text = "\u4e00\u4e8c\u4e09\u56db\u4e94"
        // 25 px fits two 10 px ideographs, so the five split into lines of 20, 20 and 10.
        tf.wrapWidth = 25f
        assertEquals(20f, tf.width, 0f)
        assertEquals(listOf(20f, 20f, 10f), tf.lineWidths)
        tf.text = "abcdefgh"
        // Eight glyphs with no break point stay on one 80 px line, even though the wrap width is
        // 25.
        assertEquals(80f, tf.width, 0f)
    }

    @Test
    fun alignsLinesRightOrCentred() {
        val right = fixedField("aaa bbb ccc")
        right.wrapWidth = 75f
        right.alignment = TextField.RIGHT
        right.layoutLines()
        // The first line (70 px) starts at −70. Sprite 7 is the first of "ccc" (30 px), so it
        // starts at −30.
        assertEquals(-70f, right.charSprites[0].x, 0f)
        assertEquals(-30f, right.charSprites[7].x, 0f)

        val centred = fixedField("aaa bbb ccc")
        centred.wrapWidth = 75f
        // Lines are centred within the widest line: (70 − 30) / 2 = 20 for "ccc".
        centred.alignment = 1
        centred.layoutLines()
        assertEquals(0f, centred.charSprites[0].x, 0f)
        assertEquals(20f, centred.charSprites[7].x, 0f)
    }
}
