package yo.core.options

import android.content.Context
import app.App

/**
 * The user's usage record, kept in the app's preferences.
 */
object UsageOptions {
    private const val KEY_LAST_TIME_SHIFT = "lastTimeShiftMs"
    private val prefs get() = App.instance().getSharedPreferences("usage", Context.MODE_PRIVATE)

    /**
     * When the user last shifted the displayed time far from now (0: never).
     */
    fun getLastTimeShiftMs(): Long = prefs.getLong(KEY_LAST_TIME_SHIFT, 0L)

    fun setLastTimeShiftMs(ms: Long) {
        // apply writes to disk in the background, and the new value reads back at once in this
        // process.
        prefs.edit().putLong(KEY_LAST_TIME_SHIFT, ms).apply()
    }
}
