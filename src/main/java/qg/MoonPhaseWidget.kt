/*
 * A horizontal row that shows the translated "Moon Phase" title with the phase as a percentage,
 * followed by an arrow at a fixed tilt. update rewrites the text and the arrow angle, schedules a
 * relayout and reapplies colors. onColorsChanged reapplies only the color and alpha to the whole
 * panel.
 */
package qg

import d8.LayoutSettings
import app.ui.widgets.ArrowWidget
import app.font.TextField
import ra.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutBox
import t6.NumberUtils
import app.landscape.LandscapeStage

class MoonPhaseWidget(): InfoWidget() {
    /**
     * Children are added label first and arrow second, and the row is laid out with direction 2.
     */
    private val panel: LayoutBox by lazy {
        val layoutParams = HorizontalLayout()
        layoutParams.setDirection(2)
        val panel = LayoutBox(layoutParams)
        panel.name = "moonPhase"
        panel.addChild(valueLabel)
        panel.addChild(arrow)
        panel
    }
    private val valueLabel: TextField by lazy {
        info().createTextField("[moonPhase]")
    }
    private val arrow: ArrowWidget by lazy {
        val stage = LandscapeStage.current()
        val sprite = stage.uiAtlas.requireNamedTexture("arrow1")
        sprite.mode = 2
        ArrowWidget(sprite)
    }

    companion object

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
        val title = LayoutSettings.translate("Moon Phase")
        val phase = info().model.moon.phase
        // The fraction is scaled to percent before formatting, so a phase fraction of 0.5 is
        // passed as 50 and gets a "%" appended.
        val value = NumberUtils.formatPercent(phase.fraction * 100.0f) + "%"
        val text = "${title} ${value}"
        valueLabel.text = text

        // The tilt depends only on mirroring. For example, -25 degrees becomes about -0.436
        // radians.
        val arrowRotation = if (info().model.astronomy.isMirrored()) -155.0f else -25.0f
        arrow.rotation = (arrowRotation * Math.PI / 180.0f).toFloat()

        panel.scheduleValidation()

        applyColors()
    }
}
