package app.android

import android.os.Bundle

object BundleConverter {
    /** The bundle's values by key. */
    @Suppress("DEPRECATION")
    fun convert(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}
