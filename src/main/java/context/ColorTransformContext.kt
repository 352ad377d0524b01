package context

import app.thunder.Actor
import app.thunder.ColorTemperature

/**
 * Fills ct with the colour transform of a landscape thing at distance z (meters) under the
 * context's light: sunlight by day, dark blue by night, hazed toward the horizon colour far away.
 * colorName "light" is a light source, which stays lit; "snow" keeps some brightness at night.
 */
fun Actor.applyColorTransform(ct: FloatArray, z: Float, colorName: String) {
    val sun = lighting().sunLight
    // Weighs the night blue against the sun's colour by the sun's intensity, so day and night
    // light blend through dusk.
    var light = ColorTemperature.mix(0xff303a5c.toInt(), ColorTemperature.toArgb(sun.kelvin), sun.intensity)
    when (colorName) {
        "light" -> light = 0xffffffff.toInt()
        "snow" -> light = ColorTemperature.mix(light, 0xff8090c0.toInt(), 0.3f * (1 - sun.intensity))
    }
    // Haze grows with distance toward 0.5: 2000 m gives 0.25. NaN or non-positive distances, and
    // lights, get none.
    val haze = if (z.isNaN() || z <= 0f || colorName == "light") 0f else 0.5f * z / (z + 2000f)
    val sky = bottomColor.value()
    for (i in 0..2) {
        // Shifts 16, 8 and 0 pick the red, green and blue bytes; ct[0..2] are multipliers and
        // ct[4..6] offsets.
        val s = 16 - 8 * i
        ct[i] = (light shr s and 0xff) / 255f * (1 - haze)
        ct[i + 4] = (sky shr s and 0xff) / 255f * haze
    }
}
