/*
 * Lays out a text field's string as positioned glyph sprites. layoutText asks findLineBreak for
 * one line range at a time, breaking at newlines and wrapping at spaces against wrapWidth. For
 * each line it creates one sprite per character, or per cluster of Arabic-block letters, and
 * groups the glyphs into packed direction runs. It then moves the line's sprites into reversed run
 * order. The text field's own sprite list, line lists and lineRange are filled in place, and
 * width, height and needsRender are written back. findLineBreak reads text, which only layoutText
 * sets.
 */
package app.text

import app.font.CharItem
import app.font.StyledFont
import app.font.TextField
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import z6.BidiUtils
import kotlin.math.abs

class TextLayout(
    private val textField: TextField
) {

    private lateinit var text: String
    private val container: DisplayObjectContainer
    /**
     * Runs of the line being laid out, each packed as its glyph count in the low 16 bits with its
     * kind shifted above them; cleared for every line.
     */
    private val runs  = ArrayList<Int>()
    private val glyphs : ArrayList<RegionImage>
    private val lineStarts: ArrayList<Int>
    private val lineWidths: ArrayList<Float>
    private val lineRange: TextField.TextRange
    
    /**
     * Tests one UTF-16 unit against the listed blocks; both passes use it to gather consecutive
     * letters into one shaped text item from the font.
     */
    private fun isArabicCodePoint(codePoint: Int): Boolean {
        return (codePoint in 0x0590..0x05FF || // Hebrew
                codePoint in 0x0600..0x06FF || // Arabic
                codePoint in 0x0750..0x077F || // Arabic Supplement
                codePoint in 0x08A0..0x08FF || // Arabic Extended-A
                codePoint in 0xFB50..0xFDFF || // Arabic Presentation Forms-A
                codePoint in 0xFE70..0xFEFF || // Arabic Presentation Forms-B
                codePoint in 0x10A80..0x10A9F || // Old North Arabian
                codePoint in 0x10A60..0x10A7F || // Old South Arabian
                codePoint in 0x1EE00..0x1EEFF || // Arabic Mathematical Alphabetic Symbols
                codePoint in 0xFB50..0xFDFF) // Arabic Presentation Forms-A
    }

    /**
     * These are the text field's own lists and range object, so clearing and filling them here is
     * what the field later reads.
     */
    init {
        container = textField.textContainer
        glyphs = textField.charSprites
        lineStarts = textField.lineStartIndices
        lineWidths = textField.lineWidths
        lineRange = textField.lineRange
    }

    /**
     * Writes the next line's range into result and returns false only when start is not before
     * end. Example with wrapWidth 50, 10-unit advances and the text "aaa bbb": at index 5 the
     * width w becomes 60, the backward scan finds the space at index 3, and the range is 0 to 3.
     */
    private fun findLineBreak(start: Int, end: Int, styledFont: StyledFont, result: TextField.TextRange): Boolean {
        var i = start
        while (true) {
            if (i >= end) {
                // only spaces are left, the line keeps its requested start
                i = start
                break
            }
            val c = text[i]
            if (!(c == ' ' || c == '\n')) break
            i++
        }
        if (i >= end) return false
        val wrapWidth = textField.wrapWidth
        var w = 0f
        var j = i
        while (j < end) {
            var c = text[j]
            // A newline ends the line just after the last character before it that is not a
            // carriage return, space or newline.
            if ('\n' == c && i <= j) {
                var k = j
                while (true) {
                    c = text[k]
                    if (!(c == '\r' || c == ' ' || c == '\n')) {
                        result.start = i
                        result.end = k + 1
                        return true
                    }
                    if (k == i) break
                    k--
                }
            }
            var item: CharItem?
            if (isArabicCodePoint(c.code)) {
                // Gathers the following Arabic-block letters so the cluster is measured as one
                // shaped item; j is left on its last character.
                var k = j + 1
                while (k < end) {
                    val next = text[k]
                    if (!isArabicCodePoint(next.code) || !next.isLetter()) break
                    k++
                }
                val s = text.substring(j, k)
                item = checkNotNull((styledFont as PixiStyledFont).font()).textItem(s)
                j = k - 1
            } else {
                item = styledFont.getCharItem(c)
            }
            // Characters for which the font has no item add no width.
            if (item == null) {
                j++
                continue
            }
            w += item.advance
            // Once past wrapWidth, the line ends just before the nearest space after i. With no
            // such space the word keeps growing past the width, and a NaN wrapWidth turns wrapping
            // off.
            if (!wrapWidth.isNaN() && w > wrapWidth) {
                var k = j - 1
                if (i + 1 <= k) while (true) {
                    if (' ' == text[k]) {
                        result.start = i
                        result.end = k
                        return true
                    }
                    if (k == (i + 1)) break
                    k--
                }
            }
            j++
        }
        // No break was found, so the line runs to end.
        result.start = i
        result.end = end
        return true
    }

    /**
     * Rebuilds all glyph sprites and line metrics from scratch. For empty text, findLineBreak
     * fails at once, which leaves width and height at 0 and lineStarts holding only 0.
     */
    fun layoutText() {
        text = textField.text
        val styledFont= textField.fontManager.getFont(textField.style) as PixiStyledFont
        val font = checkNotNull(styledFont.font())
        val textLen = text.length

        lineStarts.clear()
        lineWidths.clear()
        glyphs.clear()

        var glyphCount = 0
        var totalGlyphCount = glyphs.size
        val lineHeight: Float = styledFont.getLineHeight()
        var dy = 0f
        var textWidth = 0f
        var pos = 0

        // Old sprites leave the container to match the cleared glyphs list, so sprite indices stay
        // in line with lineStarts.
        container.removeChildren()

        while (findLineBreak(pos, textLen, styledFont, lineRange)) {
            lineStarts.add(glyphCount)

            runs.clear()
            val line: String = text.substring(lineRange.start, lineRange.end)

            var dx = 0f
            if (line != "") {
                var runLen = 0
                var runType = 0
                var prevKind = -1
                var prevPrevKind = -1
                var prevRunLen = 0
                var prevPrevRunLen = 0

                var i = lineRange.start
                while (i < lineRange.end) {
                    val c = text[i]

                    // 0 for right-to-left characters, apostrophes and hyphens, 1 for the rest
                    val direction = Character.getDirectionality(c.code)
                    var kind = if (direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                        direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
                        direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
                        direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE &&
                        c != '\'' && c != '-'
                    ) 1 else 0

                    // 2 for strong characters
                    if (BidiUtils.isStrong(c))
                        kind = 2

                    // While dx is still 0, the run kind follows the current character, so the
                    // line's first run takes its first character's kind.
                    if (dx == 0f) runType = kind

                    if (runType != kind) {
                        // runs of kind 1, 2, 1 in a row are merged into one run of kind 1
                        if (runType == 1 && prevKind == 2 && prevPrevKind == 1) {
                            val x = runs.size
                            runs.removeAt(x - 1)
                            runs.removeAt(x - 2)

                            // The three lengths are added into the run being closed, so 3, 2 and 4
                            // become one kind-1 run of 9.
                            runLen += prevRunLen + prevPrevRunLen
                            prevPrevRunLen = -1
                            prevKind = -1
                        } else
                            prevPrevRunLen = prevRunLen

                        // Packing example: a kind-2 run of 5 glyphs is stored as 5 or 0x20000,
                        // which is 131077.
                        runs.add(runLen or (runType shl 16))

                        prevPrevKind = prevKind
                        prevKind = runType
                        prevRunLen = runLen
                        runType = kind
                        runLen = 0
                    }

                    // runLen counts glyphs, one per loop pass, so an Arabic cluster counts once.
                    ++runLen

                    val item: CharItem
                    // An Arabic-block letter starts a cluster that runs to the next non-Arabic
                    // code point and is drawn from one font text item; i is left on the cluster's
                    // last character.
                    if (isArabicCodePoint(c.code) && c.isLetter()) {
                        var k = i + 1
                        while (k < textLen) {
                            if (!isArabicCodePoint(text[k].code))
                                break
                            ++k
                        }

                        item = font.textItem(text.substring(i, k))!!
                        i = k - 1
                    } else {
                        item = styledFont.getCharItem(c)!!
                    }
                    var sprite: RegionImage
                    // Each new sprite goes into both glyphs and the container, so index order
                    // equals text order for the reordering pass.
                    if (glyphCount >= totalGlyphCount) {
                        // new glyph added
                        ++totalGlyphCount

                        sprite = RegionImage(item.texture, true)
                        // The sprite is named after its character, or after the first character of
                        // a cluster.
                        sprite.name = "" + c
                        sprite.mode = textField.renderScale

                        glyphs.add(sprite)

                        container.addChild(sprite)
                    } else {
                        sprite = glyphs[glyphCount]
                        sprite.setRegion(checkNotNull(item.texture))
                    }
                    // Here x holds only the item's offset, and scaleX holds the advance for a
                    // while; the reordering pass reads both and turns them into a pen position and
                    // a scale of 1.
                    sprite.x = item.x
                    sprite.scaleX = item.advance
                    // The line's top offset dy, moved up by the font ascent, plus the item's own
                    // vertical offset.
                    sprite.y = -styledFont.ascent.toFloat() + dy + item.y
                    sprite.colorTransform = textField.textColorTransform
                    sprite.isVisible = true
                    dx += item.advance
                    ++glyphCount

                    ++i
                }

                // No change of kind follows the final run, so it is closed here with the same
                // merge test.
                if (runLen > 0) {
                    // runs of kind 1, 2, 1 in a row are merged into one run of kind 1
                    if (runType == 1 && prevKind == 2 && prevPrevKind == 1) {
                        val x = runs.size
                        runs.removeAt(x - 1)
                        runs.removeAt(x - 2)

                        runLen += prevRunLen + prevPrevRunLen
                    }
                    runs.add(runLen or (runType shl 16))
                }

                // Walks the runs from last to first and places glyphs left to right: kind-1 runs
                // keep their order and the others are reversed. Example: runs A (kind 1, glyphs
                // 0-2) and B (kind 0, glyphs 3-4) come out as 4, 3, 0, 1, 2.
                var startIdx = glyphCount - 1
                var dx1 = 0f
                var j = 0; val runCount = runs.size
                while (j < runCount) {
                    val rd = runs[runCount - j - 1]
                    val t = rd shr 16
                    val l = rd and 0xFFFF

                    i = 0
                    while (i < l) {
                        // For kind 1 the index climbs from the run's first glyph; for other kinds
                        // it falls from startIdx.
                        val sprite = glyphs[startIdx - (if (t == 1) (l - i - 1) else i)]
                        val xadv = sprite.x
                        val w = sprite.scaleX

                        sprite.scaleX = 1f
                        sprite.x = xadv + dx1

                        dx1 += w
                        ++i
                    }

                    startIdx -= l
                    ++j
                }
                // The line width is the sum of the advances of all its glyphs.
                dx = abs(dx1)
            }

            // An empty line still takes a full line height and records a width of 0.
            dy += lineHeight
            val absDx = abs(dx)
            lineWidths.add(absDx)
            textWidth = absDx.coerceAtLeast(textWidth)

            // Skips the one character after the line, which in each break case is whitespace or
            // lies past the text; findLineBreak skips any further leading whitespace.
            pos = lineRange.end + 1
        }

        // The field's size is the widest line by the sum of the line heights.
        textField.width = textWidth
        textField.height = dy
        textField.needsRender = true

        // Closing entry, so line n spans glyphs from lineStarts[n] up to lineStarts[n+1].
        lineStarts.add(glyphCount)
    }
}
