package yo.lib.mp.model.options

import android.content.Context
import app.App

/**
 * The user's UI options, kept in the app's preferences.
 */
object UiOptions {
    private val prefs get() = App.instance().getSharedPreferences("ui", Context.MODE_PRIVATE)

    val hud = Hud()

    class Hud {
        /**
         * The HUD stays up over a collapsed UI; off by default.
         */
        fun isVisible(): Boolean = prefs.getBoolean("hud.visible", false)
    }
}
