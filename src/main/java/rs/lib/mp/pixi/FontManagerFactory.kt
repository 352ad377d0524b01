/*
 * Each call builds a new PixiFontManager over the renderer it is given.
 */
package rs.lib.mp.pixi

import app.font.FontManager
import app.text.PixiFontManager

object FontManagerFactory {
    fun create(renderer: Renderer): FontManager = PixiFontManager(renderer)
}
