package color

/**
 * A colour adjustment of a display area: a tint colour and brightness, contrast and saturation
 * changes (0, 1 and 1 leave it as it is).
 */
class ColorAdjust {
    /**
     * Starts as white in RGB form, with no alpha byte.
     */
    var tint = 0xffffff
    var brightness = 0f
        private set
    var contrast = 1f
        private set
    var saturation = 1f
        private set

    fun setBrightness(value: Float) {
        brightness = value
    }

    fun setContrast(value: Float) {
        contrast = value
    }

    fun setSaturation(value: Float) {
        saturation = value
    }
}

object TintHelper {
    /** Tints the adjusted area with the colour. */
    fun applyTint(color: Int, adjust: ColorAdjust) {
        // Only the tint changes; brightness, contrast and saturation are kept as they are.
        adjust.tint = color
    }
}
