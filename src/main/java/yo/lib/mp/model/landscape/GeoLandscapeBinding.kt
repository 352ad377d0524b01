package yo.lib.mp.model.landscape

import android.content.Context
import app.App

/**
 * Where a location's landscape is shown (the geo binding dialog's item id), kept in the app's
 * preferences by location id.
 */
object GeoLandscapeBinding {
    /**
     * Looked up on each call, once App.instance() exists.
     */
    private val prefs get() = App.instance().getSharedPreferences("geoLandscapeBinding", Context.MODE_PRIVATE)

    /**
     * Null when the location has no binding.
     */
    fun read(locationId: String): String? = prefs.getString(locationId, null)
}
