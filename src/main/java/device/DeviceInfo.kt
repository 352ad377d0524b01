package device

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.ViewConfiguration

/**
 * The screen's density, read from the system's display metrics.
 */
object DeviceInfo {
    private val metrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /**
     * Pixels per dp.
     */
    @JvmStatic
    val dpScale: Float
        get() = metrics.density

    @JvmStatic
    fun scale(): Float = dpScale

    /**
     * Density class: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
     */
    @JvmStatic
    fun density(): Int {
        val dpi = metrics.densityDpi
        return when {
            dpi <= DisplayMetrics.DENSITY_LOW -> 0
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> 1
            dpi <= DisplayMetrics.DENSITY_HIGH -> 2
            dpi <= DisplayMetrics.DENSITY_XHIGH -> 3
            dpi <= DisplayMetrics.DENSITY_XXHIGH -> 4
            else -> 5
        }
    }

    /**
     * Distance in pixels a pointer may move before it counts as a drag.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getTouchSlop(): Float = ViewConfiguration.getTouchSlop() * dpScale
}
