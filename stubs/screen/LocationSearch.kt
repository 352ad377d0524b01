package screen

import android.app.Activity
import android.content.Intent

/**
 * Stand-in for the host's location search screen: start() sends the Activity an intent with
 * action ACTION_SEARCH (Robolectric records it); no search runs here.
 */
class LocationSearch(private val activity: Activity) {
    fun start() {
        activity.runOnUiThread { activity.startActivity(Intent(ACTION_SEARCH).setPackage(activity.packageName)) }
    }

    companion object {
        const val ACTION_SEARCH = "yo.action.LOCATION_SEARCH"
    }
}
