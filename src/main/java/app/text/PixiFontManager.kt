/*
 * Font manager tied to a renderer whose fonts are PixiStyledFont objects, built from this manager
 * and the requested style.
 */
package app.text

import app.font.FontManager
import app.font.StyledFont
import app.font.TextStyle
import rs.lib.mp.pixi.Renderer

class PixiFontManager(
    val renderer: Renderer
) : FontManager() {

    override fun createFont(manager: FontManager, style: TextStyle): StyledFont {
        return PixiStyledFont(this, style)
    }
}
