package color

/**
 * A colour as hue (degrees 0..360), saturation and brightness (0..1), and alpha.
 */
class HsbColor {
    /**
     * Hue is in degrees, not 0..1 like the other channels.
     */
    @JvmField var hue = 0f
    @JvmField var saturation = 0f
    @JvmField var brightness = 0f
    /**
     * Starts fully opaque, while the colour channels start at zero.
     */
    @JvmField var alpha = 1f
}
