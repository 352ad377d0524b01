package app.thunder

import app.geometry.LandscapeRepository
import context.applyColorTransform
import gc.MomentController
import gc.MomentModel
import java.time.Instant
import location.Location
import model.LandscapeModel
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.Signal
import rs.lib.mp.pixi.Stage
import sound.SoundManager
import time.DayTimeState
import timer.Timer
import weather.Weather
import yo.lib.mp.model.YoModel

/**
 * The landscape context, one per landscape host, on the stage's thread. It turns its model's
 * location, displayed moment and weather into astronomy, light and colours and the season, and
 * dispatches onChange (a DataEvent with a LandscapeContextDelta) when any of them changes.
 */
class Actor(@JvmField val stage: Stage, val model: LandscapeModel = LandscapeModel(YoModel.locationManager.location, MomentModel())) {
    val onChange = Signal<DataEvent>()
    val landscapeSignal = Signal<Event>()
    val astronomy = Astronomy()
    val sunState = SunState(astronomy)
    val seasonState = SeasonState()
    val colorTemperature = ColorTemperature
    val topColor = SkyColor(0xff0b1026.toInt(), 0xff2c3e70.toInt(), 0xff3a7bd5.toInt())
    val bottomColor = SkyColor(0xff1c2440.toInt(), 0xfff0a060.toInt(), 0xffa8c8f0.toInt())
    var parallaxEnabled = true
    val soundManager = SoundManager()
    val time = ContextTime(this)
    val lighting = Lighting()
    val newYear = NewYear()
    private var date: java.time.LocalDate? = null
    private var wind = 0f
    private val momentController = MomentController(model.momentModel)
    private var weatherKey = ""
    private var updateRequested = false
    private var disposed = false
    private val landscapeState = LandscapeState()
    private val landscapeRepository = LandscapeRepository()

    /**
     * Any change of the moment recomputes the context; dispatch happens only if something differs.
     */
    private val momentListener: (DayTimeState) -> Unit = { update(LandscapeContextDelta()) }
    private val locationListener: (Location) -> Unit = {
        model.momentModel.moment.timeZone = it.getTimeZone()
        update(LandscapeContextDelta().also { d -> d.all = true })
    }
    // A live moment moves with the clock: the context follows it every minute
    private val liveTimer = Timer(60_000L)
    /**
     * Ticks every minute, but only a live moment updates; a fixed moment does not move.
     */
    private val liveTick: (Timer) -> Unit = { if (model.momentModel.moment.isLive()) update(LandscapeContextDelta()) }

    init {
        // The zone must be set before the first update, which reads local dates in it.
        model.momentModel.moment.timeZone = model.location.getTimeZone()
        // Runs before the listeners are added, so this first state is computed without listeners.
        update(LandscapeContextDelta())
        model.momentModel.onChange.add(momentListener)
        model.location.onChange.add(locationListener)
        liveTimer.onTick.add(liveTick)
        liveTimer.start()
    }

    fun getStage(): Stage = stage

    fun getMomentController(): MomentController = momentController

    fun getLandscapeRepository(): LandscapeRepository = landscapeRepository

    fun lighting(): Lighting = lighting

    /**
     * The displayed moment's local time of day.
     */
    val clock = DayClock()

    /**
     * The wind across the view, m/s: the weather has none, so 0.
     */
    fun windSpeedY(): Float = 0f

    /**
     * Fills ct with the light on the ground at distance z (meters).
     */
    fun computeLightTransform(ct: FloatArray, z: Float) = applyColorTransform(ct, z, "ground")

    val renderer: rs.lib.mp.pixi.Renderer
        get() = stage.renderer

    /**
     * Fills ct with the colour transform at distance z (meters) for a layer ("ground", "light", "snow").
     */
    fun computeColorTransform(ct: FloatArray, z: Float, layer: String = "ground") = applyColorTransform(ct, z, layer)

    /**
     * The weather at the displayed moment.
     */
    fun getWeather(): Weather = model.location.weather.weatherAt(model.momentModel.moment.getTimeMs())

    /**
     * The wind along the view, m/s: positive blows to the right (a wind from the west), 0 unknown.
     */
    fun getWindSpeed(): Float = wind

    fun getSoundPlayer(): SoundManager = soundManager

    /**
     * The context's sound output.
     */
    fun audio(): Actor = this

    fun soundManager(): SoundManager = soundManager

    private fun windOf(w: Weather): Float {
        val speed = w.windSpeed.value
        if (speed.isNaN()) return 0f
        val direction = w.windDirection.value
        // Direction is where the wind comes from: 270° (west) gives +speed, blowing right, and 90°
        // gives -speed. With no direction, the full speed counts as rightward.
        return if (direction.isNaN()) speed else (-speed * kotlin.math.sin(Math.toRadians(direction.toDouble()))).toFloat()
    }

    fun getLandscapeState(): LandscapeState = landscapeState

    /**
     * Recomputes the context on the stage thread soon; several requests make one update.
     */
    fun requestUpdate() {
        // Requests made before the posted update runs fold into one.
        if (updateRequested) return
        updateRequested = true
        stage.threadController.post {
            updateRequested = false
            // A post can run after dispose, so it checks first.
            if (!disposed) update(LandscapeContextDelta())
        }
    }

    fun dispose() {
        disposed = true
        liveTimer.stop()
        model.momentModel.onChange.remove(momentListener)
        model.location.onChange.remove(locationListener)
    }

    private fun update(delta: LandscapeContextDelta) {
        val location = model.location
        val moment = model.momentModel.moment
        val ms = moment.getTimeMs()
        // Read before astronomy.update replaces the horizon, to see whether the sun moved.
        val oldAltitude = sunState.sun.horizon.altitude
        val info = location.info
        // Without location info, astronomy, season and date keep their last values.
        if (info != null) {
            val zone = info.timeZone.toZoneId()
            astronomy.update(info.latitude, info.longitude, ms, zone)
            delta.seasonChanged = seasonState.update(Instant.ofEpochMilli(ms).atZone(zone).monthValue, info.latitude)
            val localDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
            // True on the first update, since date starts as null.
            delta.day = localDate != date
            date = localDate
            newYear.update(localDate)
        }
        val weather = location.weather.weatherAt(ms)
        val key = "${weather.condition},${weather.cloudCover},${weather.thunderstorm}"
        if (key != weatherKey) {
            delta.weatherChanged = true
            // True on the first update (key ""), and when the condition or cloud cover differs.
            // False when only the thunderstorm flag changed.
            delta.cloudsChanged = !weatherKey.startsWith("${weather.condition},${weather.cloudCover},")
            weatherKey = key
        }
        if (windOf(weather) != wind) {
            wind = windOf(weather)
            delta.wind = true
        }
        val altitude = sunState.sun.horizon.altitude
        val light = lighting.sunLight
        // Altitude -6° gives 0, 2° gives 0.5, and 10° or more gives 1. Full cloud halves it.
        val intensity = ((altitude + 6) / 16).toFloat().coerceIn(0f, 1f) * (1 - 0.5f * weather.cloudCover)
        // Cloud changes alone also relight, since the sky colours depend on cloud cover.
        if (altitude != oldAltitude || intensity != light.intensity || delta.cloudsChanged) {
            delta.lightChanged = true
            light.intensity = intensity
            // 2000 K at the horizon or below, up to 6500 K at 40° and above; 20° gives 4250 K.
            light.kelvin = 2000f + (altitude / 40).toFloat().coerceIn(0f, 1f) * 4500f
            topColor.update(altitude, weather.cloudCover)
            bottomColor.update(altitude, weather.cloudCover)
        }
        delta.partChange = delta.lightChanged || delta.seasonChanged
        // Nothing is dispatched when no flag is set.
        if (delta.all || delta.partChange || delta.weatherChanged || delta.wind || delta.day) {
            onChange.dispatch(DataEvent(delta))
        }
    }

    companion object {
        /**
         * Fills ct with the colour transform at distance z (meters) for a layer ("ground", "light").
         */
        @JvmStatic
        fun computeColorTransform(context: Actor, ct: FloatArray, z: Float, layer: String = "ground") = context.applyColorTransform(ct, z, layer)
    }

    inner class DayClock {
        /**
         * Hours since local midnight, e.g. 18.5 at 18:30.
         */
        fun value(): Float {
            val moment = model.momentModel.moment
            val ms = moment.getTimeMs()
            // floorMod keeps times before 1970 in 0..24 h. UTC 16:30 at offset +2 h gives 18.5.
            return Math.floorMod(ms + moment.timeZone.getOffset(ms), 86_400_000L) / 3_600_000f
        }
    }

    /**
     * Busy once the context is disposed: a landscape that finishes loading then is not set up.
     */
    inner class LandscapeState {
        /**
         * Set by dispose only.
         */
        fun isBusy(): Boolean = disposed
    }
}
