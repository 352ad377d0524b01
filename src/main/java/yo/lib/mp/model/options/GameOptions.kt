package yo.lib.mp.model.options

import android.content.Context
import app.App

/**
 * The mini-games' records, kept in the app's preferences.
 */
object GameOptions {
    private val prefs get() = App.instance().getSharedPreferences("games", Context.MODE_PRIVATE)

    object Football {
        // 0 until a score is saved; each set is written through apply().
        var highScore: Long
            get() = prefs.getLong("football.highScore", 0L)
            set(value) = prefs.edit().putLong("football.highScore", value).apply()

        /**
         * The prize for a score over 100 is given once.
         */
        var isPrizeGranted: Boolean
            get() = prefs.getBoolean("football.prizeGranted", false)
            set(value) = prefs.edit().putBoolean("football.prizeGranted", value).apply()
    }
}
