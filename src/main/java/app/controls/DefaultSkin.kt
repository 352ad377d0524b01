package app.controls

import app.device.DeviceInfo
import app.font.TextStyle
import app.slices.NineSlice
import kotlin.math.roundToInt
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.Rectangle
import ui.layout.NineSliceImage

class DefaultSkin : ControlSkin {

    private var scale = 1f

    private val skinImage: NineSlice

    /**
     * Every size in this skin is multiplied by the scheme's scale factor.
     */
    constructor(uiManager: ColorScheme) : super() {
        scale = uiManager.getScale()
        addInitializer(RsButtonInitializer(), "RsButton")
        addInitializer(NanoMonitorInitializer(), "NanoMonitor")

        val fontScheme = Fonts
        smallFontStyle = TextStyle(fontScheme.getDefaultFont(), getButtonWidth())
        mediumFontStyle = TextStyle(fontScheme.getDefaultFont(), getButtonHeight())

        // Needs a current stage with a scene holding the "round-rect" region, or construction
        // throws.
        val scene = checkNotNull(MpStage.current()!!.getScene())
        val sourceImage = checkNotNull(scene.findRegion("round-rect"))
        // Nine-slice insets are 8 and 7 base units doubled and then scaled; at scale 1 that is 16,
        // 16, 14, 14.
        val rect = Rectangle(
            8f * 2f * scale,
            8f * 2f * scale,
            7f * 2f * scale,
            7f * 2f * scale,
        )
        skinImage = NineSlice(sourceImage, rect)
    }

    override fun buildSkin() {
    }

    private fun configureSkin(button: SkinnedButton) {
        button.setPaddingTop(4f * scale)
        button.setPaddingBottom(4f * scale)
        button.setPaddingLeft(8f * scale)
        button.setPaddingRight(8f * scale)
        button.setLabelGap(6f * scale)
        // The 42-unit minimum makes applySize clamp every skinned button to at least 42 by 42
        // times scale.
        button.setMinX(42f * scale)
        button.setMinY(42f * scale)
        button.setFontStyle(mediumFontStyle)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    private inner class RsButtonInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val button = control as SkinnedButton
            // configureSkin then sets the medium style, so that overrides this small style;
            // NanoMonitor sets its small style last, so it keeps small.
            button.setFontStyle(smallFontStyle)
            configureSkin(button)
            val layoutSkin = NineSliceImage(skinImage)
            val nineSlice = AlphaSkin(layoutSkin)
            nineSlice.setName("skin")
            nineSlice.setColor(0x4876a5)
            nineSlice.setAlpha(0.8f)
            nineSlice.setShadowAlpha(0.4f)
            button.setUpSkin(nineSlice)
        }
    }

    private inner class NanoMonitorInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val button: SkinnedButton = control as NanoMonitor
            configureSkin(button)
            val layoutSkin = NineSliceImage(skinImage)
            val nineSlice = AlphaSkin(layoutSkin)
            nineSlice.setName("skin")
            nineSlice.setColor(0x4876a5)
            nineSlice.setAlpha(0.8f)
            button.setUpSkin(nineSlice)
            button.setFontStyle(smallFontStyle)
        }
    }

    private fun getButtonHeight(): Int {
        // At scale 1.5 a large screen gives round(31.5), which is 32, while other screens give 27.
        return if (DeviceInfo.isLargeScreen() || DeviceInfo.isExtraLargeScreen()) {
            (21f * scale).roundToInt()
        } else {
            (18f * scale).roundToInt()
        }
    }

    private fun getButtonWidth(): Int {
        return if (DeviceInfo.isCompactScreen()) {
            (15f * scale).roundToInt()
        } else {
            (17f * scale).roundToInt()
        }
    }
}
