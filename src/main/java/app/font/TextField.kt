/*
 * Lays a string out as one RegionImage per character, taking glyph textures from the StyledFont
 * that the FontManager gives for the current style. Setters for text, style, spacing, wrap width
 * and line limit only mark the layout dirty; layout runs lazily in doFrameUpdate or when width or
 * height is read, reusing sprites by index and hiding the ones left over. Every layout sets
 * needsRender, and the frame update then copies the visible glyph sprites into shadow sprites held
 * in a container kept behind the text. While on stage the field listens to the FontManager's
 * reloadEvent and lays out again, so glyph regions are looked up afresh after the atlas reloads.
 */
package app.font

import effect.LayoutEffect
import rs.lib.mp.pixi.FloatMath
import report.ErrorReporter
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Sizeable
import textutil.LineBreaks

abstract class TextField(
    val fontManager: FontManager,
    text: String,
    style: TextStyle
) : DisplayObjectContainer(), Sizeable {
    var style = style
        set(value) {
            if (field == value) return
            field = value
            markLayoutDirty()
        }

    var text = text
        set(value) {
            if (field == value) return
            field = value

            markLayoutDirty()
        }

    /**
     * -1 falls back to LEFT; any value other than LEFT or RIGHT centers the lines.
     */
    var alignment = -1

    val textContainer = DisplayObjectContainer()
    private var shadowHolder: DisplayObjectContainer? = null
    /**
     * Pool of glyph sprites. Index i is the i-th character placed by the last layout, not an index
     * into text, because whitespace skipped at line starts gets no sprite.
     */
    val charSprites = ArrayList<RegionImage>()
    /**
     * Sprite index of the first sprite of each line; after a non-left layout it also ends with one
     * extra entry, the total sprite count.
     */
    val lineStartIndices = ArrayList<Int>()
    val lineWidths = ArrayList<Float>()
    private val shadowSprites = ArrayList<RegionImage>()
    /**
     * Reused as the out-parameter of findLineBreak so no range is allocated per line.
     */
    val lineRange = TextRange()

    private var needsLayout = false
    var needsRender = false

    /**
     * A shadow change only needs the shadow sprites synced, not a new layout.
     */
    var shadowStyle: LayoutEffect? = null
        set(value) {
            if (field == value) return
            field = value
            needsRender = true
        }

    private var measuredWidth = 0f
    private var measuredHeight = 0f

    fun getFont(): StyledFont {
        return fontManager.getFont(style)
    }

    var letterSpacing = 0f
        set(value) {
            if (field == value) return
            field = value
            markLayoutDirty()
        }

    var maxLines: Int = -1
        set(value) {
            if (field == value) return
            field = value
            markLayoutDirty()
        }

    /**
     * Reading the size runs a pending layout first, so the value matches the current text.
     */
    override fun getWidth(): Float {
            if (needsLayout) {
                layoutLines()
                needsLayout = false
            }
            return measuredWidth
        }
    /**
     * The value set here lasts only until the next layout overwrites it.
     */
    override fun setWidth(value: Float) {
            if (measuredWidth == value) return
            measuredWidth = value
        }

    override fun getHeight(): Float {
            if (needsLayout) {
                layoutLines()
                needsLayout = false
            }
            return measuredHeight
        }
    override fun setHeight(value: Float) {
            if (measuredHeight == value) return
            measuredHeight = value
        }

    override fun setSize(w: Float, h: Float) {
        super<Sizeable>.setSize(w, h)
    }

    /**
     * Applied as the mode of newly created glyph sprites only; existing sprites keep theirs.
     */
    var renderScale = 1
    var textColorTransform: FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * NaN disables wrapping; lines then break only at line feeds.
     */
    var wrapWidth = Float.NaN
        set(value) {
            if (FloatMath.isSameFloat(field, value)) return
            field = value
            markLayoutDirty()
        }

    override fun doFrameUpdate() {
        if (needsLayout) {
            layoutLines()
            needsLayout = false
        }
        if (needsRender) {
            syncShadowSprites()
            needsRender = false
        }
    }

    private fun markLayoutDirty() {
        needsLayout = true
    }

    /**
     * Listening only while on stage keeps the FontManager from holding detached fields through its
     * listener list.
     */
    override fun doStageAdded() {
        fontManager.reloadEvent.addListener(invalidateHandler)
    }

    override fun doStageRemoved() {
        fontManager.reloadEvent.removeListener(invalidateHandler)
    }

    /**
     * Kept in a field so the same instance is added and removed.
     */
    private val invalidateHandler: () -> Unit = {
        markLayoutDirty()
    }

    init {
        this.isFrameUpdateEnabled = true
        addChild(textContainer)
    }

    /**
     * Finds the next line in [startIndex, paragraphEnd) and writes it to range as a half-open
     * span. Leading spaces and line feeds are skipped; if nothing else remains it returns false,
     * which ends layoutLines. A line ends at the first line feed, at a wrap point once the summed
     * advances pass wrapWidth, or at paragraphEnd.
     */
    private fun findLineBreak(
        startIndex: Int, paragraphEnd: Int, font: StyledFont, range: TextRange
    ): Boolean {
        var lineStart = paragraphEnd
        for (i in startIndex..<paragraphEnd) {
            val c = this.text[i]

            if (c == ' ' || c == '\n') {
                continue
            } else {
                lineStart = i
                break
            }
        }

        if (lineStart >= paragraphEnd) {
            return false
        }

        val wrapWidth = wrapWidth

        var lineWidth = 0f
        for (i in lineStart..<paragraphEnd) {
            var char = this.text[i]

            if (char == '\n' && lineStart <= i) {
                // Example: for "ab \nc" the feed is at 3, stepping back passes the space at 2 and
                // stops on 'b', giving the range [0, 2).
                var breakAt = i

                // Step back over trailing whitespace before the line feed
                while (true) {
                    char = this.text[breakAt]
                    if (char != '\r' && char != ' ' && char != '\n') {
                        range.start = lineStart
                        range.end = breakAt + 1
                        return true
                    }

                    if (breakAt == lineStart) {
                        break
                    }
                    breakAt--
                }
            }

            val charW = font.getCharItem(char).advance

            lineWidth += charW

            // On overflow, a breakable current character ends the line before itself, or includes
            // itself if it is the line's first character so the line is never empty. Otherwise it
            // scans back for ' ', '-', '/' or '.', stopping before lineStart, and ends the line
            // before that character. If neither is found, the line keeps growing past wrapWidth.
            if (!wrapWidth.isNaN() && lineWidth > wrapWidth) {
                if (LineBreaks.isBreakable(char)) {
                    range.start = lineStart
                    range.end = i

                    if (lineStart == i) {
                        range.end = i + 1
                    }

                    return true
                }

                // Example: in "ab-cd" overflowing at 'd', the scan finds '-' at 2, so the line is
                // "ab" and the next one begins with '-'.
                for (j in i - 1 downTo lineStart + 1) {
                    when (this.text[j]) {
                        ' ', '-', '/', '.' -> {
                            range.start = lineStart
                            range.end = j
                            return true
                        }
                    }
                }
            }
        }

        // No break point was found, so the line runs to the end of the paragraph.
        range.start = lineStart
        range.end = paragraphEnd

        return true
    }

    @Suppress("NAME_SHADOWING")
    open fun layoutLines() {
        val length = text.length

        lineStartIndices.clear()
        lineWidths.clear()

        val font = getFont()
        val charCount = length
        val totalGlyphCount = charSprites.size
        val lineHeight = font.getLineHeight()
        var textIndex = 0
        var cursorY = 0f
        var spriteIndex = 0
        var maxLineWidth = 0f

        // Each pass places one line; the loop ends when findLineBreak finds only whitespace left.
        while (findLineBreak(textIndex, charCount, font, lineRange)) {
            lineStartIndices.add(spriteIndex)
            var currentPenX = 0f
            var currentLineWidth = 0f

            for (i in lineRange.start..<lineRange.end) {
                val char = text[i]
                val charItem = font.getCharItem(char)
                val needsGlyphSprite = spriteIndex >= totalGlyphCount

                if (needsGlyphSprite) {
                    // New sprites get their texture through the constructor, reused ones through
                    // setRegion, so both pick up the current atlas region.
                    val glyphSprite = RegionImage(charItem.texture, true)
                    glyphSprite.mode = renderScale
                    charSprites.add(glyphSprite)
                    textContainer.addChild(glyphSprite)
                }
                val glyphSprite = charSprites[spriteIndex]
                if (!needsGlyphSprite) {
                    glyphSprite.setRegion(checkNotNull(charItem.texture))
                }
                glyphSprite.x = (currentPenX + charItem.x)
                // cursorY is the top of the current line; the ascent and the glyph's own offset
                // position the glyph relative to the baseline.
                glyphSprite.y = (-font.getAscent() + cursorY + charItem.y)
                glyphSprite.isVisible = true
                // Spacing is added after every character, but the line width is taken from the
                // last sprite's right edge, so trailing spacing is not counted.
                currentPenX += charItem.advance + letterSpacing

                currentLineWidth = glyphSprite.x + glyphSprite.width

                spriteIndex++
            }

            cursorY += lineHeight
            // If the width can't be appended, the current y and the text are reported and layout
            // carries on.
            try {
                lineWidths.add(currentLineWidth)
            } catch (e: Exception) {
                ErrorReporter.setFloat("posY", cursorY)
                ErrorReporter.setString("textToMeasure", text)
                ErrorReporter.report(IllegalStateException("TextField.OutOfMemoryError"))
            }
            // Layout stops after more than 1000 lines and reports the text.
            if (lineWidths.size > 1000) {
                ErrorReporter.setFloat("posY", cursorY)
                ErrorReporter.setString("textToMeasure", text)
                ErrorReporter.report(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            maxLineWidth = Math.max(currentLineWidth, maxLineWidth)

            textIndex = lineRange.end

            // Steps over a single space at the point where the line ended.
            if (textIndex < text.length && text[textIndex] == ' ') {
                textIndex++
            }

            // -1 means no line limit.
            if (maxLines != -1 && lineStartIndices.size >= maxLines) {
                break
            }
        }

        // Sprites left from a longer earlier layout stay in the pool but are hidden.
        for (i in spriteIndex..<totalGlyphCount) {
            val glyphSprite = charSprites[i]
            glyphSprite.isVisible = false
        }

        // Shadows must be rebuilt because glyph positions and regions may have changed.
        needsRender = true

        var align = alignment
        if (align == -1) {
            align = LEFT
        }

        if (align != LEFT) {
            // This extra entry lets the last line's sprite range be read like the others.
            lineStartIndices.add(spriteIndex)

            for (lineNo in 0..<lineStartIndices.size - 1) {
                val firstSpriteOfLine = lineStartIndices[lineNo]
                val afterLastSpriteOfLine = lineStartIndices[lineNo + 1]
                val lineW = lineWidths[lineNo]
                // RIGHT shifts each line left by its own width so it ends at x 0; centering shifts
                // it within the widest line, so a 60-wide line beside a 100-wide one moves by 20.
                val offsetX = if (align == RIGHT) {
                    -lineW
                } else {
                    maxLineWidth / 2 - lineW / 2
                }

                for (spriteIndex in firstSpriteOfLine..<afterLastSpriteOfLine) {
                    charSprites[spriteIndex].x += offsetX
                }
            }
        }

        // Width is the widest line and height is line count times line height, so three lines of
        // height 18 give 54.
        if (this.measuredWidth != maxLineWidth || measuredHeight != cursorY) {
            this.measuredWidth = maxLineWidth
            measuredHeight = cursorY
        }
    }

    private fun syncShadowSprites() {
        val shadowStyle = shadowStyle

        // Without a shadow style, existing shadow sprites are hidden but kept for reuse.
        if (shadowStyle == null) {
            val shadowCount = shadowSprites.size

            for (index in 0..<shadowCount) {
                shadowSprites[index].isVisible = false
            }
            return
        }

        val glyphCount = charSprites.size
        var renderedCount = 0

        // Counts the leading run of visible glyphs; layout keeps the visible sprites as a prefix
        // of the pool.
        while (renderedCount < glyphCount && charSprites[renderedCount].isVisible) {
            renderedCount++
        }

        val shadowCount = shadowSprites.size

        for (index in 0..<renderedCount) {
            val sourceGlyph = charSprites[index]
            val region = sourceGlyph.requireRegion()
            val needsShadowSprite = index >= shadowCount

            if (needsShadowSprite) {
                val shadowSprite = RegionImage(region)
                shadowSprites.add(shadowSprite)

                var shadowHolder = shadowHolder
                if (shadowHolder == null) {
                    shadowHolder = DisplayObjectContainer()
                    // The holder is inserted at child index 0 so every shadow draws behind
                    // textContainer.
                    addChildAt(shadowHolder, 0)
                    this.shadowHolder = shadowHolder
                }
                shadowHolder.addChild(shadowSprite)
            }

            val shadowSprite = shadowSprites[index]
            if (!needsShadowSprite) {
                shadowSprite.setRegion(region)
            }
            // Each shadow follows its glyph with the style's offset and copies the glyph's scale.
            shadowSprite.x = sourceGlyph.x + shadowStyle.x
            shadowSprite.y = sourceGlyph.y + shadowStyle.y
            shadowSprite.scaleX = sourceGlyph.scaleX
            shadowSprite.scaleY = sourceGlyph.scaleY
            shadowSprite.color = shadowStyle.color()
            shadowSprite.alpha = shadowStyle.alpha()
            shadowSprite.isVisible = true
        }

        // Shadows beyond the current glyph count are hidden, not removed.
        if (shadowCount > renderedCount) {
            for (index in renderedCount..<shadowCount) {
                shadowSprites[index].isVisible = false
            }
        }
    }

    /**
     * Half-open span of text indices: start is included, end is not.
     */
    class TextRange {
        var start = 0
        var end = 0
    }

    companion object {
        // Values of alignment; -1 means left
        const val LEFT = 0
        const val RIGHT = 2
    }
}
