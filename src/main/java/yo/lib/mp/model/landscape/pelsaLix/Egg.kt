package yo.lib.mp.model.landscape.pelsaLix

import android.content.SharedPreferences
import rs.core.event.Signal

/**
 * One Easter egg hidden in the landscape: its colours, and whether it was found. The found state
 * is kept in the app's preferences, so a found egg stays found.
 */
class Egg(private val prefs: SharedPreferences, val id: Int, val color: Int, val spotsVisible: Boolean, val spotColor: Int) {
    val onChange = Signal<Any?>()

    /**
     * Read once, when the egg is made; later changes to the preferences made elsewhere are not
     * seen.
     */
    var isFound: Boolean = prefs.getBoolean(key, false)
        set(value) {
            // Setting the same value writes nothing and fires no event.
            if (field == value) return
            field = value
            prefs.edit().putBoolean(key, value).apply()
            onChange.dispatch(this)
        }

    private val key: String
        get() = "egg$id.found"
}
