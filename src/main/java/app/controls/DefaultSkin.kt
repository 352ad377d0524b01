/*
 * Concrete skin that wires each known control style to an initializer. The constructor reads the
 * UI scale, registers one style-wide initializer per style name, and builds the small and medium
 * font styles. It also builds one nine-slice from the UI atlas's "round-rect" region. Each
 * initializer casts the control to the type it expects and then fills in fonts, textures or
 * background skins. Most backgrounds are AlphaSkin wrappers around a fresh NineSliceImage over
 * that shared nine-slice, so no two controls share a display object.
 */
package app.controls

import device.DeviceInfo
import app.font.TextStyle
import app.slices.NineSlice
import app.ui.widgets.RefreshSwitch
import app.welralor.WelraLor
import timebar.TimeBar
import kotlin.math.roundToInt
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.UiAtlas
import ui.layout.NineSlice as NineSliceImage

class DefaultSkin : ControlSkin {

    private var scale = 1f

    private val skinImage: NineSlice

    private val atlas: UiAtlas

    constructor(uiManager: ColorScheme) : super() {
        scale = uiManager.getScale()
        // Registering before the font styles are assigned is harmless, because initializers read
        // smallFontStyle and mediumFontStyle only later, when applyInitializer runs them.
        addInitializer(RsButtonInitializer(), "RsButton")
        addInitializer(NanoMonitorInitializer(), "NanoMonitor")
        addInitializer(RefreshSwitchInitializer(), "RefreshSwitch")
        addInitializer(WelraLorInitializer(), "WelraLor")
        addInitializer(TimeBarInitializer(), "TimeBar")
        addInitializer(DayTileInitializer(), "DayTile")
        addInitializer(HeaderLocationButtonInitializer(), "HeaderLocationButton")

        smallFontStyle = TextStyle(Fonts.getDefaultFont(), getSmallFontSize())
        mediumFontStyle = TextStyle(Fonts.getDefaultFont(), getMediumFontSize())

        // checkNotNull throws IllegalStateException if the current stage has no UI atlas or the
        // atlas has no "round-rect" region, so this constructor needs both to exist.
        val scene = checkNotNull(MpStage.current().uiAtlas)
        val sourceImage = checkNotNull(scene.findRegion("round-rect"))
        atlas = scene
        // Each value is a base size doubled and then scaled. At scale 1.5 the first two are 8 * 2
        // * 1.5 = 24 and the last two are 7 * 2 * 1.5 = 21.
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

    /**
     * Sets padding, gap and minimum sizes in scaled units, for example a minimum of 42 * 2 = 84 at
     * scale 2. It also assigns mediumFontStyle, so a caller that wants another font must set it
     * after this call.
     */
    private fun configureSkin(button: SkinnedButton) {
        button.setPaddingTop(4f * scale)
        button.setPaddingBottom(4f * scale)
        button.setPaddingLeft(8f * scale)
        button.setPaddingRight(8f * scale)
        button.setLabelGap(6f * scale)
        button.setMinX(42f * scale)
        button.setMinY(42f * scale)
        button.fontStyle = mediumFontStyle
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    private inner class RsButtonInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            // The cast throws ClassCastException if a control styled "RsButton" is not a
            // SkinnedButton.
            val button = control as SkinnedButton
            button.fontStyle = smallFontStyle
            configureSkin(button)
            val layoutSkin = NineSliceImage(skinImage)
            val nineSlice = AlphaSkin(layoutSkin)
            nineSlice.name = "skin"
            nineSlice.color = 0x4876a5
            nineSlice.alpha = 0.8f
            nineSlice.setShadowAlpha(0.4f)
            button.setUpSkin(nineSlice)
        }
    }

    private inner class NanoMonitorInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            // NanoMonitor is assigned to a SkinnedButton variable, so it is a SkinnedButton
            // subtype and configureSkin applies to it.
            val button: SkinnedButton = control as NanoMonitor
            configureSkin(button)
            val layoutSkin = NineSliceImage(skinImage)
            val nineSlice = AlphaSkin(layoutSkin)
            nineSlice.name = "skin"
            nineSlice.color = 0x4876a5
            nineSlice.alpha = 0.8f
            button.setUpSkin(nineSlice)
            // Set after configureSkin, so the small style replaces the medium one that
            // configureSkin assigned.
            button.fontStyle = smallFontStyle
        }
    }

    /**
     * The circle and icon that RefreshSwitch reads in doInit.
     */
    private inner class RefreshSwitchInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val refreshSwitch = control as RefreshSwitch
            refreshSwitch.circle = atlas.requireNamedTexture("circle")
            refreshSwitch.icon = atlas.requireNamedTexture("refresh")
        }
    }

    /**
     * The dot textures WelraLor needs before it lays out.
     */
    private inner class WelraLorInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val crumbs = control as WelraLor
            crumbs.setCrumbTexture(atlas.requireRegion("crumb"))
            crumbs.setSelectedCrumbTexture(atlas.requireRegion("crumb-selected"))
        }
    }

    /**
     * The time bar's backgrounds: today, today's back (the corners today leaves out) and tomorrow,
     * each an AlphaSkin over the round-rect nine-slice.
     */
    private inner class TimeBarInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val timeBar = control as TimeBar
            // Each call builds a new black AlphaSkin over its own NineSliceImage; only the name
            // and alpha differ between the three backgrounds.
            fun skin(name: String, alpha: Float) = AlphaSkin(NineSliceImage(skinImage)).also {
                it.name = name
                it.color = 0x000000
                it.alpha = alpha
            }
            timeBar.todaySkin = skin("today", 0.4f)
            timeBar.todayBackSkin = skin("todayBack", 0.4f)
            timeBar.tomorrowSkin = skin("tomorrow", 0.25f)
        }
    }

    /**
     * The fonts a day tile reads in doInit, and its background: a clear tile (it shows through).
     */
    private inner class DayTileInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            val tile = control as app.clock.DayTile
            tile.mediumFontStyle = mediumFontStyle
            tile.smallFontStyle = smallFontStyle
            // A DisplayTile at alpha 0 fills the skin slot while drawing nothing visible.
            tile.setUpSkin(rs.lib.mp.pixi.DisplayTile().also {
                it.name = "skin"
                it.alpha = 0f
            })
        }
    }

    /**
     * The header's location button background: clear at rest, shown while pressed or while the
     * initial search highlights the button.
     */
    private inner class HeaderLocationButtonInitializer : ControlInitializer() {
        override fun apply(control: UiControl) {
            // No cast is needed here: setSkin belongs to UiControl, which puts the skin at child
            // index 0, behind the content.
            control.setSkin(AlphaSkin(NineSliceImage(skinImage)).also {
                it.name = "skin"
                it.color = 0xffffff
                it.alpha = 0.3f
                it.setShadowAlpha(1f)
            })
        }
    }

    /**
     * Example at scale 1.5: a large or extra-large screen gets 21 * 1.5 = 31.5, which roundToInt
     * makes 32. Any other screen gets 18 * 1.5 = 27.
     */
    private fun getMediumFontSize(): Int {
        return if (DeviceInfo.isLargeScreen() || DeviceInfo.isExtraLargeScreen()) {
            (21f * scale).roundToInt()
        } else {
            (18f * scale).roundToInt()
        }
    }

    /**
     * Example at scale 1.5: a compact screen gets 15 * 1.5 = 22.5, rounded to 23. Any other screen
     * gets 17 * 1.5 = 25.5, rounded to 26.
     */
    private fun getSmallFontSize(): Int {
        return if (DeviceInfo.isCompactScreen()) {
            (15f * scale).roundToInt()
        } else {
            (17f * scale).roundToInt()
        }
    }
}
