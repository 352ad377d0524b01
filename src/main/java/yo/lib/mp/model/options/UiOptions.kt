package yo.lib.mp.model.options

import android.content.Context
import app.App

/**
 * The user's UI options, kept in the app's preferences.
 */
object UiOptions {
    private val prefs get() = App.instance().getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * Hud reads the same preferences and holds no state of its own.
     */
    val hud = Hud()

    /**
     * The time-swipe tutorial was finished (gone through or closed): it shows no more.
     */
    var isTimeSwipeTutorialDone: Boolean
        get() = prefs.getBoolean("tutorial.timeSwipe.done", false)
        set(value) = prefs.edit().putBoolean("tutorial.timeSwipe.done", value).apply()

    class Hud {
        /**
         * The HUD stays up over a collapsed UI; off by default.
         */
        fun isVisible(): Boolean = prefs.getBoolean("hud.visible", false)
    }
}
