package yo.core.options

import android.content.Context
import app.App

/**
 * The user's sale options and the features the user has seen, kept in the app's preferences.
 */
object Options {
    /**
     * Fetched on each use. A missing key gives the default in each getter: sale and hint on,
     * alternative off.
     */
    private val prefs get() = App.instance().getSharedPreferences("options", Context.MODE_PRIVATE)

    /**
     * A feature counts as unseen until its "seen.<id>" key is true.
     */
    fun isFeatureSeen(id: String): Boolean = prefs.getBoolean("seen.$id", false)

    fun isSaleEnabled(): Boolean = prefs.getBoolean("saleEnabled", true)

    fun isSaleHintEnabled(): Boolean = prefs.getBoolean("saleHintEnabled", true)

    /**
     * The user chose the alternative characters (e.g. the horses' names and coats).
     */
    fun isAlternative(): Boolean = prefs.getBoolean("alternative", false)
}
