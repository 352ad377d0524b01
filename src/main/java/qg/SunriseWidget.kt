/*
 * An icon and label pair that shows the formatted sunrise time, or the lowercased translated
 * "Absent" when there is none. The panel is created lazily with a density-scaled gap between icon
 * and text. update sets the text and applies colors, and onColorsChanged only reapplies colors.
 */
package qg

import d8.LayoutSettings
import j8.TimeSettings
import ra.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconLabel
import app.landscape.LandscapeStage

class SunriseWidget() : InfoWidget() {
    private val panel: IconLabel by lazy {
        val stage = info().requireStage() as LandscapeStage
        // The gap is 4 density units, for example 8 at density 2. The layout cast assumes
        // IconLabel uses a HorizontalLayout.
        val gap = stage.colorScheme.density() * 4.0f
        val tf = info().createTextField("[sunrise]")
        val texture = LandscapeStage.current().uiAtlas.requireNamedTexture("sunrise")
        val result = IconLabel(texture, tf)
        result.setGap(gap)
        (result.layout as HorizontalLayout).setDirection(2)
        result
    }

    private fun applyColors() {
        panel.setColorLight(info().colorValue());
        panel.alpha = info().alphaValue();
    }

    override fun onShow() {

    }

    override fun onHide() {

    }

    override fun getView(): DisplayObject {
        return panel
    }

    override fun onColorsChanged() {
        applyColors()
    }

    override fun update() {
        val time = info().model.astronomy.sunTimes.sunrise
        // A sunrise time of 0 is treated as no sunrise. A null result from the formatter shows as
        // an empty label.
        val s =
            if(time!=0L) TimeSettings.current().format(time, false, true)
            else LayoutSettings.translate("Absent").lowercase()

        panel.label.text = s ?: ""
        applyColors()
    }
}
