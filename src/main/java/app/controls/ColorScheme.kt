package app.controls

import device.DeviceInfo
import rs.core.event.Signal
import rs.core.thread.DeferredTask
import rs.lib.mp.pixi.Stage

/**
 * The stage's UI manager (Stage.colorScheme), built lazily by the stage and disposed with it.
 * It holds the focus manager and the control skin, and validates controls that asked for it
 * before the next frame, on the stage thread.
 */
class ColorScheme(val stage: Stage) {
    /**
     * Applies per-style initializers in UiControl.init(); set once the UI atlas is loaded.
     */
    var controlSkin: ControlSkin? = null

    @get:JvmName("focusManager")
    val focusManager = UiFocusManager()
    /**
     * Ordered and free of duplicates: a control that asks twice is validated once, in the order it
     * first asked.
     */
    private val pendingControls = LinkedHashSet<UiControl>()
    /**
     * Many requests before the next frame share a single validation pass.
     */
    private val validationTask = DeferredTask({ validateControls() }, "ColorScheme.validateControls()")

    fun getFocusManager(): UiFocusManager = focusManager

    fun getSkin(): ControlSkin? = controlSkin

    /**
     * The header's text styles, from the skin: the title medium, the summary small.
     */
    fun getFontStyles(): FontStyles = FontStyles(checkNotNull(controlSkin))

    class FontStyles(private val skin: ControlSkin) {
        fun getHeaderFontStyle() = skin.mediumFontStyle

        fun getSummaryFontStyle() = skin.smallFontStyle

        /**
         * The style of plain labels (the tutorial's text): the skin's button text.
         */
        fun getDefaultFontStyle() = skin.mediumFontStyle
    }

    fun getFontManager(): FontStyles = getFontStyles()

    /**
     * Makes the skin from the stage's UI atlas; PreloadTask calls it once the atlas is set.
     */
    fun createSkin() {
        // Replaces any earlier skin.
        controlSkin = DefaultSkin(this)
    }

    private val colors = mapOf("color" to 0xffffff, "backgroundColor" to 0x000000, "minorColor" to 0xdddddd, "focusColor" to 0xffd54f, "darkBackgroundColor" to 0x000000)
    private val alphas = mapOf("alpha" to 1f, "backgroundAlpha" to 0.5f, "darkBackgroundAlpha" to 0.6f)
    private val onChange = Signal<Any?>()

    /**
     * Pixels per dp: skin sizes are multiplied by it.
     */
    fun getScale(): Float = DeviceInfo.dpScale

    /**
     * Every scale getter here returns the same dp scale.
     */
    fun getDensity(): Float = getScale()

    fun uiScale(): Float = getScale()

    fun dpiScale(): Float = getScale()

    fun skin(): ControlSkin = checkNotNull(controlSkin)

    fun density(): Float = getScale()

    fun getUiScale(): Float = getScale()

    fun getDpiScale(): Float = getScale()

    /**
     * The colour (0xRRGGBB) under key, or -1 for none.
     */
    fun getColor(key: String?): Int = colors[key] ?: -1

    /**
     * The alpha under key, or NaN for none.
     */
    fun getFloat(key: String?): Float = alphas[key] ?: Float.NaN

    /**
     * Fires when the scheme's values change; controls then apply them again.
     */
    fun getOnChange(): Signal<Any?> = onChange

    fun requestValidation(control: UiControl) {
        pendingControls.add(control)
        validationTask.schedule()
    }

    /**
     * Controls that ask again while this runs are validated in the same pass. One that has left
     * the stage since it asked is skipped: it asks again when it rejoins.
     */
    private fun validateControls() {
        while (pendingControls.isNotEmpty()) {
            // Taken from the front and removed before validate(), so controls added meanwhile go
            // to the end and are handled in this loop.
            val control = pendingControls.first()
            pendingControls.remove(control)
            if (control.stage != null) control.validate()
        }
    }

    fun dispose() {
        // Cancelled so no pass runs for a disposed stage.
        validationTask.cancel()
        pendingControls.clear()
    }
}
