/*
 * Root display container for one renderer, registered in a static map keyed by the id of the
 * thread that built it, so instance returns the stage belonging to the calling thread. setViewSize
 * stores the view size, derives portrait mode, and fires orientation and size events in that
 * order. frameUpdate advances the world clock and then every child. A timer whose ticks fire
 * readyEvent starts during construction and stops on dispose, along with font, atlas, colour
 * scheme and layout teardown.
 */
package rs.lib.mp.pixi

import ui.layout.BoxManager
import app.controls.ColorScheme
import app.font.FontManager
import geom.vec2
import rs.core.event.EventListener
import rs.core.event.EventSignal
import y7.Clock
import timer.Timer
import world.Worlds

abstract class Stage(val renderer: Renderer) : DisplayContainer() {
    var uiAtlas: UiAtlas
        get() = checkNotNull(atlas)
        set(value) {
            atlas = value
            fontManager.setAtlas(value)
        }
    private var atlas: UiAtlas? = null
    var frameTime:Long = 0L
    var viewWidth:Int = 0
        private set
    var viewHeight:Int = 0
        private set

    private var portrait = false
    var isPortraitView:Boolean
        get() {
            return portrait
        }
        set(value) {
            // Events fire only on a real change, so setting the same value twice dispatches once.
            if (portrait == value) return
            portrait = value
            orientationChangedEvent.dispatch(null)

        }

    // 1 when the view is at least as tall as it is wide, 2 otherwise
    val orientation:Int
        get() = if (portrait) 1 else 2

    fun isLandscape(): Boolean = orientation == 2

    var backgroundColor: Int = 0
        set(value) {
            field = value
            // Splits 0xRRGGBB into 0..1 floats; 0xFF8000 gives 1.0, about 0.502 and 0.0.
            backgroundRgb[0] = (0xff and (value shr 16)).toFloat() / 255f
            backgroundRgb[1] = (0xff and (value shr 8)).toFloat() / 255f
            backgroundRgb[2] = (0xff and value).toFloat() / 255f
        }
    val scrollEvents = EventSignal<ScrollEvent>()
    val scaleChangeEvents = EventSignal<ScaleChangeEvent>()
    val orientationChangedEvent = EventSignal<Unit>()

    /**
     * Screen px per dp.
     */
    fun getScreenScale(): Float = device.DeviceInfo.dpScale

    fun dispatchScaleChangeEvent(event: ScaleChangeEvent) {
        scaleChangeEvents.dispatch(event)
    }

    fun dispatchScrollEvent(event: ScrollEvent) {
        scrollEvents.dispatch(event)
    }

    fun dispatchRsEvent(rsEvent: RsEvent, time: Long) {
        interactionManager.handleEvent(rsEvent, time)
    }

    /** The view is at least as tall as it is wide. */
    fun isPortrait(): Boolean = isPortraitView

    /** The view's short side is under 360 dp. */
    fun isSmallScreen(): Boolean = minOf(viewWidth, viewHeight) < 360 * device.DeviceInfo.dpScale

    fun setViewSize(w: Int, h: Int) {
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w
            viewHeight = h
            // Assigning isPortraitView dispatches orientationChangedEvent before sizeChangedEvent.
            // For example, 1080x1920 gives portrait and orientation 1.
            isPortraitView = w <= h
            sizeChangedEvent.dispatch(null)
        }
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    override fun doDispose() {
        // Removes the registry entry so that instance on this thread no longer finds a disposed
        // stage.
        stagesById.remove(stageId)
        fontManager.dispose()
        atlas?.dispose()
        atlas = null
        colorScheme.dispose()
        boxManager.cancelValidation()
        timer.tick.remove(tickListener)
        timer.stop()
    }

    val stageId: Long
    override fun frameUpdate(t: Long) {
        Worlds.manager().getClock().updateWorld(frameTime, t / 1000f)
        var i = 0
        // The child count is read once, so children added during the loop are not updated until
        // the next frame.
        val n = children.size
        while (i < n) {
            val o = children[i]
            o.frameUpdate(t)
            i++
        }
    }

    /**
     * The per-frame ticker: the renderer's.
     */
    val ticker: j8.Ticker
        get() = renderer.getTicker()

    val pivot = vec2()
    val offset = vec2()
    val extent = vec2()
    @JvmField
    var sizeChangedEvent = EventSignal<Unit>()
    val keyEvents = EventSignal<KeyEvent>()
    val readyEvent = EventSignal<Unit>()
    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    val backgroundRgb: FloatArray = FloatArray(3)
    val interactionManager: InteractionManager by lazy { InteractionManager(this) }
    val boxManager: BoxManager by lazy { BoxManager(this) }

    init {
        // Runs after the properties declared above it, so the stage is findable through instance
        // once this block finishes.
        stageId = Clock.currentThreadId()
        Companion.stagesById[stageId] = this
        stage = this
    }

    val fontManager: FontManager by lazy { FontManagerFactory.create(renderer) }
    val colorScheme: ColorScheme by lazy { ColorScheme(this) }

    companion object {
        val instance: Stage
            get() = checkNotNull(stagesById[Clock.currentThreadId()])
        private val stagesById = java.util.concurrent.ConcurrentHashMap<Long, Stage>()

        fun current(): Stage = instance
    }

    interface StageFactory {
        fun create(renderer: Renderer?): Stage?
    }

    private val timer = Timer(12 * 60 * 60 * 1000L)
    private val tickListener = object : EventListener<Timer> {
        fun onTimerTick(e: Timer) {
            readyEvent.dispatch(null)
        }

        override fun onEvent(e: Timer) {
            onTimerTick(e)
        }
    }

    /**
     * This block comes after timer and tickListener, so both are initialized when it runs. Because
     * portrait starts false, setting true here dispatches orientationChangedEvent once during
     * construction.
     */
    init {
        timer.tick.add(tickListener)
        timer.start()
        // The stage starts portrait until setViewSize recomputes the flag from the view's width
        // and height.
        isPortraitView = true
    }
}
