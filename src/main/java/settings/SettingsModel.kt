package settings

import java.util.Locale
import kotlin.math.roundToInt
import rs.core.event.Signal

/**
 * The user's unit settings: metric (°C) unless the locale's country uses Fahrenheit. onChange
 * would fire when they change; this tree has no settings screen to change them.
 */
object SettingsModel {
    val onChange = Signal<Any?>()
    /**
     * Fixed at first use from the default locale; a later locale change is not seen.
     */
    private val metric = Locale.getDefault().country !in setOf("US", "LR", "MM")

    fun instance(): SettingsModel = this

    fun isMetric(): Boolean = metric

    /** A temperature in °C written in the user's unit, rounded, with the unit when asked. */
    fun format(key: String, value: Float, withUnit: Boolean): String {
        // Only "temperature" is known; any other key throws.
        require(key == "temperature") { "unknown unit $key" }
        // E.g. 20 °C gives 68 °F.
        val v = if (metric) value else value * 9f / 5f + 32f
        return v.roundToInt().toString() + if (withUnit) (if (metric) "°C" else "°F") else ""
    }
}
