/*
 * Text field that hands line layout to a TextLayout built over itself when
 * LayoutSettings.useTextLayout is set, and otherwise uses the inherited line layout. Its shorter
 * constructors default to empty text and to the current stage's font manager.
 */
package app.text

import d8.LayoutSettings
import app.font.FontManager
import app.font.TextField
import app.font.TextStyle
import rs.lib.mp.pixi.Stage

class PixiTextField(fontManager: FontManager, text: String, style: TextStyle) : TextField(fontManager, text, style) {

    private var layout: TextLayout? = null

    init {
        if (LayoutSettings.useTextLayout) {
            layout = TextLayout(this)
        }
    }

    constructor(fontManager: FontManager, style: TextStyle) : this(fontManager, "", style)

    constructor(style: TextStyle) : this(Stage.current().fontManager, style)

    override fun layoutLines() {
        if (LayoutSettings.useTextLayout) {
            layout?.layoutText()
        } else {
            super.layoutLines()
        }
    }
}
