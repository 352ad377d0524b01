/*
 * A row that shows the translated "Pressure" label with its value and an arrow whose angle and
 * tint reflect the pressure trend. update builds the text and decides the arrow's color, alpha,
 * rotation and visibility, then applyColors pushes them onto the sprites. The color and alpha
 * fields carry the arrow tint from update to applyColors, so onColorsChanged reapplies the last
 * computed tint.
 */
package qg

import d8.LayoutSettings
import jc.WeatherFormat
import app.ui.widgets.ArrowWidget
import app.font.TextField
import ra.HorizontalLayout
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutBox
import app.landscape.LandscapeStage
import kotlin.math.abs

class PressureWidget(): InfoWidget() {
    private val panel: LayoutBox by lazy {
        val layoutParams = HorizontalLayout()
        layoutParams.setDirection(2)
        val panel = LayoutBox(layoutParams)
        panel.name = "pressure"
        panel.addChild(valueLabel)
        panel.addChild(arrow)
        panel
    }
    private val valueLabel: TextField by lazy {
        info().createTextField("[pressure]")
    }
    /**
     * The pivot is offset by -2.5 density units on both axes, for example -5 at density 2.
     */
    private val arrow: ArrowWidget by lazy {
        val stage = info().requireStage() as LandscapeStage
        val density = stage.colorScheme.density()
        val pivot = -2.5f * density
        val sprite = stage.uiAtlas.requireNamedTexture("arrow1")
        sprite.mode = 2
        val arrow = ArrowWidget(sprite)
        arrow.pivotX = pivot
        arrow.pivotY = pivot
        arrow
    }

    /**
     * These hold the arrow tint chosen in update. applyColors still multiplies the alpha by the
     * current info alpha.
     */
    private var color = 0xFFFFFF
    private var alpha = 1f

    companion object {

        /**
         * @return		a signed angle in degrees, or NaN when the trend is NaN
         */
        fun computeArrowAngle(trend: Float): Float {
            // A NaN trend is logged as severe, and the NaN is passed back to the caller.
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }

            var angle = 0.0f
            val magnitude = abs(trend)

            // A magnitude above 0.6667 gives a 70 degree offset, one above 0.2333 gives 25, and
            // anything smaller gives 0. The offset is negated for a rising trend and then shifted
            // by -90. For example, 0.8 gives -160, -0.3 gives -65 and 0 gives -90.
            if (magnitude > 0.6666667f) {
                angle = 70.0f
            } else if (magnitude > 0.23333333f) {
                angle = 25.0f
            }

            if (trend > 0) {
                angle = (-angle)
            }

            angle -= 90.0f
            return angle
        }
    }

    private fun applyColors() {
        valueLabel.multColor = info().colorValue();
        valueLabel.alpha = info().alphaValue();
        arrow.sprite.color = color;
        arrow.sprite.alpha = alpha * info().alphaValue();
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
        var weather = info().model.weather
        var pressure =  weather.pressure
        var arrowVisible = false
        // When the pressure has an error or the weather has no data, the value is shown as "?".
        val pressureText =
            if((pressure.error==null) && weather.hasData) {
                "${LayoutSettings.translate("Pressure")} " + WeatherFormat.describe(weather)
            } else {
                "${LayoutSettings.translate("Pressure")} ?"
            }

        // Each update first resets the tint to the info values. With valid data the alpha is
        // raised to 1, and a steep trend overrides the tint with red at 0.7.
        color = info().colorValue()
        alpha = info().alphaValue()

        if((pressure.error==null) && weather.hasData) {
            alpha = 1f
            val trend = WeatherFormat.trendValue(weather)
            if(!(trend.isNaN())) {
                // A steep trend gets a highlighted arrow
                if(abs(trend) > 0.6666667f) {
                    color = 0xFC5052
                    alpha = 0.7f
                }

                val arrowRotation = computeArrowAngle(trend);
                arrow.rotation = (arrowRotation * Math.PI / 180.0f).toFloat()
                arrowVisible = true
            }
        }

        valueLabel.text = pressureText
        // The arrow stays hidden unless the data is valid and the trend is a number.
        arrow.isVisible = arrowVisible

        applyColors()
        panel.scheduleValidation()
    }
}
