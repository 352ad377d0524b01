package yo.lib.mp.gl.landscape.sky.model

import app.thunder.Actor
import app.thunder.ColorTemperature
import app.thunder.LandscapeContextDelta
import app.thunder.ThunderModel
import color.ArgbColor
import color.ColorMath
import gradient.GradientStop
import gradient.GradientUtil
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.Signal
import rs.lib.mp.pixi.Point

/**
 * The sky of one landscape view, computed from the landscape context: the sun and moon placed on
 * the sky by their altitude and azimuth, the gradient from the context's sky colours, the cloud
 * cover and thunder of the weather at the displayed moment. The view gives the sky its size
 * ([setViewport]); until then the sky width is -1.
 *
 * Placement: the sky looks south (north where the astronomy is mirrored, south of the equator),
 * that azimuth at its middle and 90° either way at its edges; the horizon is the sky's bottom
 * edge, the zenith (90° altitude) its top.
 *
 * With [autoUpdate] the model follows the context's changes itself; without, its owner passes
 * them in through [update]. Each change dispatches an Event whose data is a SkyModelDelta on
 * [onChange] (also called deltaEvent). The weather's thunder runs each frame of the stage while
 * enabled (BaseSky enables it while the sky is shown).
 */
class SkyModel(val landscapeContext: Actor) {
    val onChange = Signal<Event>()
    val weather = SkyWeather(landscapeContext)
    val celestial = Celestial()

    /**
     * -1 until the first setViewport.
     */
    private var width = -1f
    private var height = -1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var scale = 1f
    /**
     * NaN means no horizon line until the view gives one.
     */
    private var horizonLevel = Float.NaN
    private val gradient = ArrayList<GradientStop>()
    private val scratch = ArgbColor()

    /**
     * Data that is not a LandscapeContextDelta becomes null, which rereads everything.
     */
    private val contextListener: (DataEvent) -> Unit = { e -> update(e.data as? LandscapeContextDelta) }
    /**
     * Kept as one instance so dispose removes the same listener that init added.
     */
    private val frameListener: (Long) -> Unit = { weather.thunder.onEnterFrame(ENTER_FRAME) }

    var autoUpdate = false
        set(value) {
            // Keeps the context listener from being added twice.
            if (field == value) return
            field = value
            if (value) landscapeContext.onChange.add(contextListener) else landscapeContext.onChange.remove(contextListener)
        }

    init {
        // Subscribes to the context at once. Setting it false leaves updates to the owner.
        autoUpdate = true
        // Thunder advances on every tick of the stage's renderer from construction until dispose.
        landscapeContext.stage.renderer.getTicker().onTick.add(frameListener)
        // Fills the gradient and cloud cover before any update or viewport call.
        readContext()
    }

    /**
     * Sky bounds in the view (px) and the sky's scale; offsets place the sky's top left corner.
     */
    fun setViewport(x: Float, y: Float, width: Float, height: Float, scale: Float, horizonLevel: Float = Float.NaN) {
        val delta = SkyModelDelta()
        delta.positionChanged = x != offsetX || y != offsetY
        // equals rather than != so that NaN matches NaN and repeated NaN calls aren't a change.
        delta.sizeChanged = width != this.width || height != this.height || scale != this.scale || !horizonLevel.equals(this.horizonLevel)
        // No change dispatches no event. A move alone dispatches with sizeChanged false.
        if (!delta.positionChanged && !delta.sizeChanged) return
        offsetX = x
        offsetY = y
        this.width = width
        this.height = height
        this.scale = scale
        this.horizonLevel = horizonLevel
        dispatch(delta)
    }

    /**
     * Takes in a change of the landscape context (null: read everything again).
     */
    fun update(landscapeDelta: LandscapeContextDelta?) {
        // The whole context is reread whatever the delta says. The flags only tell listeners what
        // moved.
        readContext()
        val delta = SkyModelDelta()
        delta.landscapeDelta = landscapeDelta
        delta.all = landscapeDelta == null || landscapeDelta.all
        delta.sunChanged = landscapeDelta == null || landscapeDelta.lightChanged
        dispatch(delta)
    }

    private fun dispatch(delta: SkyModelDelta) {
        val e = Event("change")
        e.data = delta
        onChange.dispatch(e)
    }

    private fun readContext() {
        weather.read()
        val top = landscapeContext.topColor.value()
        val bottom = landscapeContext.bottomColor.colorForKelvin(landscapeContext.lighting().sunLight.kelvin)
        gradient.clear()
        // Stops carry no alpha. sampleAt sets the alpha from daylight.
        gradient.add(GradientStop(top and 0xffffff, 0f))
        // The half mix sits at 160 of 255, so the upper blend spans more of the height than the
        // lower.
        gradient.add(GradientStop(ColorTemperature.mix(top, bottom, 0.5f) and 0xffffff, 160f))
        gradient.add(GradientStop(bottom and 0xffffff, 255f))
    }

    fun dispose() {
        autoUpdate = false
        // Removes the same frame listener that init added. The thunder model is disposed last.
        landscapeContext.stage.renderer.getTicker().onTick.remove(frameListener)
        weather.thunder.dispose()
    }

    fun getSkyWidth(): Float = width

    fun getSkyHeight(): Float = height

    fun getScale(): Float = scale

    fun getOffsetX(): Float = offsetX

    fun getOffsetY(): Float = offsetY

    /**
     * Top to bottom, positions 0..255 over the sky's height.
     */
    fun getHorizonGradient(): List<GradientStop> = gradient

    /**
     * The landscape's horizon line (sky px), NaN when the view has none.
     */
    fun getHorizonLevel(): Float = horizonLevel

    /**
     * Only full cover hides the horizon.
     */
    fun isHorizonVisible(): Boolean = weather.clouds.cover.getValue() < 1f

    fun isCloudsVisible(): Boolean = weather.clouds.cover.getValue() < 1f

    /**
     * The sun's altitude (degrees), which the glow curves and the day scale take.
     */
    fun sunAltitude(): Float = landscapeContext.sunState.sun.position().horizon.altitude.toFloat()

    /**
     * Altitude 0 counts as day.
     */
    fun isDaytime(): Boolean = sunAltitude() >= 0f

    /**
     * The sun is up (its disc not yet fully below the horizon).
     */
    fun isSunVisible(): Boolean = sunAltitude() > -1f

    private fun place(altitude: Double, azimuth: Double, p: Point): Point {
        // The offset from the azimuth the sky faces: 180 (south), or 0 when mirrored. Unmirrored
        // 90 (east) gives -90, so x = width/2 - width/2 = 0, the left edge.
        var a = (azimuth - if (landscapeContext.astronomy.isMirrored()) 0.0 else 180.0) % 360.0
        // % keeps the sign of its left side, so the value lies in -360..360. These two lines fold
        // it into -180..180.
        if (a > 180.0) a -= 360.0
        if (a < -180.0) a += 360.0
        p.x = (width / 2f + a / 180.0 * width).toFloat()
        // Altitude 90 gives 0 (the top) and 0 gives height. A body below the horizon lands beneath
        // the sky.
        p.y = (height * (1.0 - altitude / 90.0)).toFloat()
        return p
    }

    fun sunPosition(p: Point): Point {
        val h = landscapeContext.sunState.sun.position().horizon
        return place(h.altitude, h.azimuth, p)
    }

    /**
     * The sun's disc: a twentieth of the sky's height.
     */
    fun sunSize(): Float = height / 20f

    /**
     * The colour of the sunlight (opaque ARGB).
     */
    fun sunColor(): Int = ColorTemperature.toArgb(landscapeContext.lighting().sunLight.kelvin)

    /**
     * Clouds veil the sun: 1 in a clear sky, 0.2 under full cover.
     */
    fun sunAlpha(): Float = 1f - 0.8f * weather.clouds.cover.getValue()

    fun sunIntensity(): Float = landscapeContext.lighting().sunLight.intensity

    fun glowScale(): Float = 1f

    /**
     * A sun altitude as a daylight position 0..255: 0 from 18° below the horizon (night), 255
     * from 10° above it.
     */
    fun altitudeAt(t: Float): Float = ((t + 18f) / 28f).coerceIn(0f, 1f) * 255f

    /**
     * The sky's top colour with the daylight of position (0..255) as its alpha.
     */
    fun colorAt(position: Float): Int = ColorMath.withAlpha(landscapeContext.topColor.value(), position / 255f)

    fun colors(): SkyColors = SkyColors()

    /**
     * Cloud sprites are lit by daylight: 0 at night, 1 by day.
     */
    fun alphaFactor(): Float = altitudeAt(sunAltitude()) / 255f

    fun moonPosition(p: Point): Point {
        val m = landscapeContext.astronomy.moonPosition()
        return place(m.altitude, m.azimuth, p)
    }

    /**
     * A twenty-fifth of the height, a little smaller than the sun's twentieth.
     */
    fun moonSize(): Float = height / 25f

    fun moonColor(): Int = 0xfff4f1e0.toInt()

    /**
     * The sky's colour at a height (sky px) with the daylight as its alpha.
     */
    inner class SkyColors {
        fun sampleAt(y: Float, out: ArgbColor): ArgbColor {
            // Position 0 is the top and 255 the bottom. Before any height, every y samples the top
            // colour.
            val position = if (height > 0f) (y / height * 255f).coerceIn(0f, 255f) else 0f
            GradientUtil.evaluate(gradient, position, out)
            // The alpha comes from the sun's altitude, since the gradient's stops carry none.
            out.alpha = alphaFactor()
            return out
        }
    }


    inner class Celestial {
        val moonHolder = MoonHolder()
    }

    inner class MoonHolder {
        private val body = MoonBody()

        /**
         * Always the same body, never null.
         */
        fun moonBody(): MoonBody? = body
    }

    inner class MoonBody {
        /**
         * Returns itself, so position().altitude() reads the moon's current altitude.
         */
        fun position(): MoonBody = this

        fun altitude(): Double = landscapeContext.astronomy.moonPosition().altitude
    }

    class CloudCover {
        internal var value = 0f

        fun getValue(): Float = value
    }

    class Clouds {
        val cover = CloudCover()
    }

    /**
     * The weather at the displayed moment as the sky shows it: an "overcast" condition is full
     * cover whatever the reported cover.
     */
    class SkyWeather(private val context: Actor) {
        val clouds = Clouds()
        val thunder = ThunderModel(context)
        var condition = ""
            private set

        internal fun read() {
            val w = context.model.skyWeather.weather
            condition = w.condition
            // Reported cover outside 0..1 is clamped: 1.3 gives 1 and -0.2 gives 0.
            clouds.cover.value = if (condition == "overcast") 1f else w.cloudCover.coerceIn(0f, 1f)
        }
    }

    /**
     * fadeFactor is quadratic: daylight 0.5 gives 0.075 and full daylight gives 0.3.
     */
    companion object {
        /**
         * One shared event, passed to the thunder on every frame.
         */
        private val ENTER_FRAME = Event("enterFrame")

        /**
         * How strongly the sky's colour tints a body in daylight 0..1: up to 0.3, little in
         * twilight.
         */
        @JvmStatic
        fun fadeFactor(daylight: Float): Float = daylight * daylight * 0.3f
    }
}
