package androidfont

import android.graphics.Bitmap
import app.font.CharItem

/**
 * A glyph drawn by Android Canvas. The bitmap is kept until the upload into the atlas has run.
 */
class AndroidCharItem(var bitmap: Bitmap?) : CharItem() {
    /**
     * Kept only so getCharacter() can return it; empty until setDebugText is called.
     */
    private var debugText = ""

    fun setDebugText(text: String) {
        debugText = text
    }

    fun getCharacter(): String = debugText
}
