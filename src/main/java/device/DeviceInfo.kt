package device

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.ViewConfiguration

/**
 * The screen's density, read from the system's display metrics.
 */
object DeviceInfo {
    /**
     * Read from the system on every access; nothing is cached here.
     */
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
     * The screen's size class, Configuration.SCREENLAYOUT_SIZE_*.
     */
    private val screenSize: Int
        get() = Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    /**
     * Compares size classes exactly: a large screen is neither compact nor extra large.
     */
    @JvmStatic
    fun isCompactScreen(): Boolean = screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL

    @JvmStatic
    fun isLargeScreen(): Boolean = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun isExtraLargeScreen(): Boolean = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE

    /**
     * Density class: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
     */
    @JvmStatic
    fun density(): Int {
        val dpi = metrics.densityDpi
        return when {
            // Each class takes the dpi range up to its constant: 160 dpi is mdpi (1), 200 dpi hdpi
            // (2), anything above 480 xxxhdpi (5).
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
    /**
     * Ms within which a second press makes a double tap.
     */
    /**
     * A tablet: the shortest screen side is 600 dp or more.
     */
    @JvmStatic
    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    /**
     * A shortest side under 600 dp counts as a phone.
     */
    @JvmStatic
    fun isPhone(): Boolean = !isTablet()

    /** The device is driven by a D-pad (a TV): focus moves between controls. */
    fun hasFocusNavigation(): Boolean =
        Resources.getSystem().configuration.navigation == android.content.res.Configuration.NAVIGATION_DPAD

    /**
     * Same value as dpScale and scale().
     */
    @JvmStatic
    fun getDpiScale(): Float = dpScale

    /**
     * Opens the url in the browser the system picks (an ACTION_VIEW intent), on the main thread.
     */
    @JvmStatic
    fun openUrl(url: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        // Starts the browser in its own task; starting an Activity from a non-Activity context
        // needs this flag.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        app.App.instance().startActivity(intent)
    }

    /**
     * Sharing is off when no app takes shared text (ACTION_SEND).
     */
    @JvmStatic
    fun isShareDisabled(): Boolean {
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
        // Sharing counts as off only when the match list is empty.
        return app.App.instance().packageManager.queryIntentActivities(intent, 0).isEmpty()
    }

    /**
     * The screens run in the app's Android windows, which take the games' begin, end and share.
     */
    @JvmStatic
    fun hasHost(): Boolean = true

    /**
     * How much a finger covers around its touch: 48 dp, the touch target size, in pixels.
     */
    @JvmStatic
    fun touchOffset(): Float = 48 * dpScale

    /**
     * The system's double-tap window in ms, widened to Long.
     */
    @JvmStatic
    fun getTapTimeout(): Long = ViewConfiguration.getDoubleTapTimeout().toLong()

    /**
     * Raw dpi, unlike density(), which gives the class index.
     */
    @JvmStatic
    fun getDpi(): Int = metrics.densityDpi

    /**
     * Physical pixels across the screen's current width.
     */
    @JvmStatic
    fun getScreenWidth(): Int = metrics.widthPixels

    /**
     * The static touch slop is in dp; scaling by density gives pixels, e.g. a slop of 8 at density
     * 3 is 24 px.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getTouchSlop(): Float = ViewConfiguration.getTouchSlop() * dpScale
}
