package app.thunder

import kotlin.math.ln
import kotlin.math.pow

class SunLight {
    /** 0 (night) .. 1 (clear day, sun high) */
    var intensity = 0f
        internal set
    /** Colour temperature of the sunlight, Kelvin. */
    var kelvin = 6500f
        internal set
}

class Lighting {
    val sunLight = SunLight()

    /**
     * Street lamps and beacons burn from dusk (a quarter of full daylight) to dawn.
     */
    fun areLampsOn(): Boolean = sunLight.intensity < 0.25f

    /**
     * Dark enough for lit windows and headlights: when the lamps burn.
     */
    fun isDark(): Boolean = areLampsOn()
}

object ColorTemperature {
    /**
     * The colour of a black body at the temperature (1000..40000 K), as opaque ARGB.
     */
    fun toArgb(kelvin: Float): Int {
        // For example, 6500 K gives t 65: r 255, g 254, b 250.
        val t = kelvin.coerceIn(1000f, 40000f) / 100f
        val r = if (t <= 66) 255.0 else 329.698727446 * (t - 60.0).pow(-0.1332047592)
        val g = if (t <= 66) 99.4708025861 * ln(t.toDouble()) - 161.1195681661 else 288.1221695283 * (t - 60.0).pow(-0.0755148492)
        // Blue is 0 at 1900 K and below, and full from 6600 K.
        val b = if (t >= 66) 255.0 else if (t <= 19) 0.0 else 138.5177312231 * ln(t - 10.0) - 305.0447927307
        return argb(r, g, b)
    }

    /**
     * toInt truncates and each channel is clamped to 0..255, so an overflow never spills into its
     * neighbour. Alpha is always opaque.
     */
    internal fun argb(r: Double, g: Double, b: Double): Int =
        (0xff shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

    internal fun mix(a: Int, b: Int, f: Float): Int {
        // f 0 gives a and 1 gives b. The inputs' alpha is dropped, so the result is opaque.
        fun c(s: Int) = ((a shr s and 0xff) * (1 - f) + (b shr s and 0xff) * f).toDouble()
        return argb(c(16), c(8), c(0))
    }

    internal fun multiply(a: Int, b: Int): Int {
        // Per channel, 255 keeps the value and 0 blacks it out; 128 × 128 gives 64.
        fun c(s: Int) = (a shr s and 0xff) * (b shr s and 0xff) / 255.0
        return argb(c(16), c(8), c(0))
    }
}

/**
 * A sky colour that follows the sun's altitude: night, twilight and day colours, greyed by clouds.
 */
class SkyColor(private val night: Int, private val twilight: Int, private val day: Int) {
    private var color = night

    fun value(): Int = color

    /** The colour as lit by light of the given temperature. */
    fun colorForKelvin(kelvin: Float): Int = ColorTemperature.multiply(color, ColorTemperature.toArgb(kelvin))

    internal fun update(altitude: Double, cloudCover: Float) {
        val c = when {
            // Night at -12° and below, twilight reached at 0°, day from 15°. -6° is halfway from
            // night to twilight.
            altitude <= -12 -> night
            altitude < 0 -> ColorTemperature.mix(night, twilight, ((altitude + 12) / 12).toFloat())
            altitude < 15 -> ColorTemperature.mix(twilight, day, (altitude / 15).toFloat())
            else -> day
        }
        // Clouds grey the sky by day; at night it stays dark
        val grey = if (altitude < -6) c else ColorTemperature.mix(c, 0xff8a8f99.toInt(), 0.6f)
        // Cloud cover 0 keeps c, and 1 gives grey. At night grey equals c, so clouds change
        // nothing.
        color = ColorTemperature.mix(c, grey, cloudCover)
    }
}
