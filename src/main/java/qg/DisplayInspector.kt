package qg

import app.controls.UiControl
import app.font.TextField
import app.font.TextStyle
import app.text.PixiTextField
import app.thunder.Actor
import location.Location
import rs.core.event.DataEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutBox
import app.thunder.Astronomy
import kotlin.math.cos
import kotlin.math.roundToInt
import weather.WeatherValue
import y7.Clock

/**
 * The info panel: rows of weather and sky facts for the location at the displayed moment (sun
 * times, moon phase, pressure, wind, the weather source), right-aligned at x 0 of its view. The
 * rows are made once the view is on the stage; they update when the landscape context changes
 * (once the location is known) and take the scheme's colours when those change.
 */
class DisplayInspector(context: Actor) {
    val model = InfoModel(context)
    val view = Panel().also { it.isInteractive = true }
    val widgets = ArrayList<InfoWidget>()
    /**
     * Set by show() before any row exists, so update(), which needs rows, never reads it unset.
     */
    lateinit var windWidget: WindWidget
        private set
    /**
     * Both listeners are fields so the same references can be removed.
     */
    private val contextListener: (DataEvent) -> Unit = { update() }
    private val colorListener: (Any?) -> Unit = { for (w in widgets) w.onColorsChanged() }

    init {
        view.name = "info"
        context.onChange.add(contextListener)
    }

    fun requireStage(): Stage = view.requireStage()

    fun createTextField(name: String): TextField = PixiTextField(primaryFontStyle()).also { it.name = name }

    fun colorValue(): Int = requireStage().colorScheme.getColor("color")

    fun alphaValue(): Float = requireStage().colorScheme.getFloat("alpha")

    /**
     * The rows take taps (the weather source opens its page).
     */
    fun isInteractive(): Boolean = view.isInteractive

    /**
     * Reads the current stage, not the view's, so it also works before the view is on one; throws
     * when the scheme has no skin.
     */
    fun primaryFontStyle(): TextStyle = checkNotNull(Stage.current().colorScheme.getSkin()).mediumFontStyle

    fun secondaryFontStyle(): TextStyle = checkNotNull(Stage.current().colorScheme.getSkin()).smallFontStyle

    private fun show() {
        // Rows are made on the first stage add only; later adds reuse them.
        if (widgets.isEmpty()) {
            windWidget = WindWidget(this)
            widgets.addAll(listOf(SunriseWidget(), SunsetWidget(), MoonPhaseWidget(), PressureWidget(), AntennaButtonWidget()))
            for (w in widgets) {
                w.inspector = this
                view.addChild(w.getView())
            }
            // Added last, so it is the bottom row. It is kept out of widgets, so it gets no onShow
            // or onColorsChanged; updateWind sets its colours.
            view.addChild(windWidget)
        }
        for (w in widgets) w.onShow()
        // Subscribed only while on the stage; hide() removes the same listener.
        requireStage().colorScheme.getOnChange().add(colorListener)
        update()
    }

    private fun hide() {
        requireStage().colorScheme.getOnChange().remove(colorListener)
        for (w in widgets) w.onHide()
    }

    /**
     * The rows need the location: nothing is shown until its info has loaded.
     */
    fun update() {
        // Context changes can arrive before the first show; there is nothing to update then.
        if (widgets.isEmpty() || model.location.info == null) return
        for (w in widgets) w.update()
        updateWind()
        view.invalidateLayout()
    }

    /**
     * The wind row: speed, the arrow pointing where the wind blows to, and where it comes from.
     */
    private fun updateWind() {
        val weather = model.weather.current
        val speed = weather.windSpeed
        val direction = weather.windDirection
        // Rounded to whole m/s: 3.6 shows as 4 m/s.
        windWidget.speedLabel.text = if (speed.isProvided()) "${speed.value.roundToInt()} m/s" else "?"
        windWidget.directionLabel.isVisible = direction.isProvided()
        windWidget.arrow.isVisible = direction.isProvided()
        if (direction.isProvided()) {
            // Eight 45° sectors: 100° rounds 2.22 to 2, E; 350° gives 8, wrapped to 0, N. floorMod
            // also keeps negative angles in range.
            windWidget.directionLabel.text = COMPASS[Math.floorMod((direction.value / 45f).roundToInt(), 8)]
            // The arrow turns 90° past the direction value: 0° gives π/2 rad.
            windWidget.arrow.rotation = Math.toRadians(direction.value + 90.0).toFloat()
        }
        // Gusts are never shown.
        windWidget.gustLabel.isVisible = false
        windWidget.colorLight()
    }

    private fun WindWidget.colorLight() {
        for (t in listOf(speedLabel, directionLabel, gustLabel)) {
            t.multColor = colorValue()
            t.alpha = alphaValue()
        }
    }

    /**
     * The rows in a right-aligned column.
     */
    inner class Panel : UiControl() {
        override fun doStageAdded() {
            super.doStageAdded()
            show()
        }

        override fun doStageRemoved() {
            hide()
            super.doStageRemoved()
        }

        override fun doLayout() {
            val scale = requireStage().colorScheme.getScale()
            var y = 0f
            for (o in children) {
                // Validated first so its width and height are current.
                if (o is UiControl) o.validate()
                val w = (o as? rs.lib.mp.pixi.Sizeable)?.width ?: 0f
                val h = (o as? rs.lib.mp.pixi.Sizeable)?.height ?: 0f
                // The wind row gets a fixed 200×24 size in scheme units; w and h were read before
                // this call.
                if (o is WindWidget) o.setSize(200f * scale, 24f * scale)
                // Rows are right-aligned, ending at x 0. A LayoutBox with direction 2 is left at
                // 0.
                o.x = if (o is LayoutBox && o.layout.direction == 2) 0f else -(if (o is WindWidget) 200f * scale else w)
                o.y = y
                // Each row takes at least 24 scaled px plus a 4 px gap: at scale 2, a 10 px row
                // advances y by 56.
                y += maxOf(h, 24f * scale) + 4f * scale
            }
        }
    }

    companion object {
        private val COMPASS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    }
}

/**
 * What the info panel shows: the location, its sky and its weather at the displayed moment.
 */
class InfoModel(private val context: Actor) {
    val location: Location
        get() = context.model.location
    val astronomy: Astronomy
        get() = context.astronomy
    val moon = MoonInfo(context.astronomy)
    val weather = WeatherInfo(context)
}

class MoonInfo(private val astronomy: Astronomy) {
    val phase: MoonPhase
        get() = MoonPhase(astronomy.moonPosition().phase)
}

/**
 * The moon's phase: fraction is its lit part, 0..1, from the cycle (0 new, 0.5 full).
 */
class MoonPhase(cycle: Double) {
    /**
     * A quarter cycle (0.25) gives half lit, 0.5.
     */
    val fraction = ((1 - cos(2 * Math.PI * cycle)) / 2).toFloat()
}

/**
 * The weather at the displayed moment and where it comes from. It is stale two hours after its
 * load.
 */
class WeatherInfo(private val context: Actor) {
    private val state
        get() = context.model.location.weather
    val current
        get() = context.getWeather()
    val hasData: Boolean
        get() = state.hasData
    val pressure: WeatherValue
        get() = current.pressure
    val link
        get() = state.link
    val providerId
        get() = state.providerId

    /**
     * Two hours is 2 × 3,600,000 ms.
     */
    fun isStale(): Boolean = Clock.now() - state.loadTime > 2 * 3_600_000L

    /**
     * hPa per hour from the displayed interval to the next, NaN without both.
     */
    fun pressureTrend(): Float {
        val entry = state.forecast.findEntry(context.model.momentModel.moment.getTimeMs()) ?: return Float.NaN
        val next = entry.next ?: return Float.NaN
        // The change is divided by the interval length in hours: 3 hPa over a 3 h interval gives 1
        // hPa/h.
        return (next.weather.pressure.value - entry.weather.pressure.value) / ((next.start - entry.start) / 3_600_000f)
    }
}
