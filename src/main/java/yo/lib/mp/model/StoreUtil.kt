package yo.lib.mp.model

import app.App

/**
 * Links to the app in the store.
 */
object StoreUtil {
    /**
     * The store page where the app is downloaded for free.
     */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String = "https://play.google.com/store/apps/details?id=" + App.instance().packageName
}
