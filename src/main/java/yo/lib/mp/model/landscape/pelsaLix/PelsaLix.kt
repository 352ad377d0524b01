package yo.lib.mp.model.landscape.pelsaLix

import android.content.Context
import app.App

/**
 * The Easter egg hunt of the PelsaLix landscape: its two eggs.
 */
class PelsaLix {
    /**
     * Made on the first getEgg(), when App.instance() is ready.
     */
    private val eggs by lazy {
        val prefs = App.instance().getSharedPreferences("pelsaLix", Context.MODE_PRIVATE)
        arrayOf(Egg(prefs, 0, 0xE0503C, true, 0xFFF0A0), Egg(prefs, 1, 0x4C9BE0, false, 0xFFFFFF))
    }

    /**
     * Only 0 and 1 exist; any other index throws.
     */
    fun getEgg(i: Int): Egg = eggs[i]
}
