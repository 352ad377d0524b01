package ui.header

import app.geometry.Landscape
import app.geometry.LandscapeClassLoadTask
import app.geometry.Renderer
import app.header.HeaderView
import app.thunder.Actor
import app.ui.widgets.PullRefresh
import qg.DisplayInspector
import rs.core.event.Signal
import rs.core.severe
import android.widget.Toast
import app.controls.ColorScheme
import y7.Clock
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.Sizeable
import screen.ScreenController
import screen.ScreenView
import app.clock.ForecastPanel
import timebar.TimeBar
import ui.layout.RsBox

/**
 * The screen's UI root on the stage: it covers the view and follows the view's size. The screen's
 * parts (header, time bar, forecast, HUD, landscape) join it as they come; the landscape nest
 * fills it, under the rest: the header across the top, the HUD and the info panel at the right
 * under it, the time bar along the bottom, and the pull-to-refresh circle over the landscape's touch controller.
 */
class StageContainer(val context: Actor, val screen: ScreenView) : RsBox() {
    /**
     * Kept as one instance so doStageRemoved can remove the same listener.
     */
    private val viewSizeListener: () -> Unit = { fitToView() }
    val landscapeNest = Renderer(context)

    /**
     * Fires after the parts have been laid out again (they may have moved).
     */
    val movedEvent = Signal<Any?>()
    var header: HeaderView? = null
        private set
    var hudController: HudController? = null
        private set
    var pullRefresh: PullRefresh? = null
        private set
    var infoPanel: DisplayInspector? = null
        private set
    var timeBar: TimeBar? = null
        private set
    var forecastPanel: ForecastPanel? = null
        private set
    /**
     * Built on the first getUi(), which reads the landscape's touch controller then.
     */
    private val screenUi by lazy { ScreenUi(this) }
    /**
     * 1 is the normal mode.
     */
    private var viewMode = 1

    val landscape: Landscape?
        get() = landscapeNest.landscape

    /**
     * The wait screen over the landscape, under the UI: it dims the landscape and takes its touches
     * while the window runs a task with the wait screen.
     */
    val glass = DisplayTile().also {
        it.name = "glass"
        it.color = 0x000000
        it.alpha = 0.4f
        // Interactive, so touches stop here and don't reach the landscape under it.
        it.isInteractive = true
        it.isVisible = false
    }

    /**
     * The panels at the bottom, once built: the forecast panel (top) over the time bar (bottom).
     */
    val topPanel: DisplayObject
        get() = checkNotNull(forecastPanel)
    /**
     * Both panels throw until buildUi has run.
     */
    val bottomPanel: DisplayObject
        get() = checkNotNull(timeBar)

    /**
     * Space kept free above the top panel: none.
     */
    val topMargin = 0f

    init {
        // The nest goes first and the glass over it; parts added later land above both.
        addChild(landscapeNest)
        addChild(glass)
    }

    /**
     * While a landscape is edited, the nest is in the "manifest" mode and the UI in the view mode
     * given (2 collapsed); off restores the normal view mode.
     */
    fun setLandscapeMode(value: Boolean, viewMode: Int = 1) {
        if (value) landscapeNest.enterMode("manifest") else landscapeNest.exitMode()
        // Leaving landscape mode always returns to view mode 1, whatever mode was given.
        setViewMode(if (value) viewMode else 1)
    }

    /**
     * Loads the landscape of this id (an unknown id gives the default one) and shows it in the nest.
     */
    fun loadLandscape(id: String) {
        val task = LandscapeClassLoadTask(context, id)
        task.onFinishCallback = Task.OnFinishListener {
            // A cancelled load is silent. A failed one is logged, and the nest keeps its current
            // landscape.
            if (task.isSuccess) landscapeNest.setLandscape(task.landscape)
            else if (!task.isCancelled) severe("Landscape load failed, id=$id, error=${task.error}")
        }
        task.start()
    }

    fun getController(): ScreenController = screen.controller

    fun getLandscapeView(): Renderer = landscapeNest

    fun getUi(): ScreenUi = screenUi

    fun getEngine(): ScreenView = screen

    /**
     * 0 the UI expanded, 1 normal, 2 collapsed.
     */
    fun getViewMode(): Int = viewMode

    fun setViewMode(mode: Int) {
        // The HUD refreshes only on a real change of mode.
        if (viewMode == mode) return
        viewMode = mode
        hudController?.refresh()
    }

    fun getHudHost(): Sizeable = this

    fun onHudAction() = setViewMode(0)

    // The screen's parts as the time-swipe tutorial reads them: the header is the buttons view,
    // this container the time bar's panel and the stage (sizes, UI manager).
    private var livePanel: LivePanel? = null
    private val touchKeyboard = TouchKeyboard()

    fun getLivePanel(): LivePanel = checkNotNull(livePanel)

    fun getButtonsView(): HeaderView = checkNotNull(header)

    fun getTimeBarPanel(): StageContainer = this

    @JvmName("requireTimeBar")
    fun getTimeBar(): TimeBar = checkNotNull(timeBar)

    fun getTouchKeyboard(): TouchKeyboard = touchKeyboard

    fun getUiManager(): ColorScheme = requireStage().colorScheme

    fun getStageWidth(): Float = width

    fun getStageHeight(): Float = height

    /**
     * Fires when the parts have been laid out again (a resize).
     */
    fun getResizeSignal(): Signal<Any?> = movedEvent

    /**
     * A short message at the bottom of the screen (an Android toast, on the main thread).
     */
    fun showToast(text: String) {
        // Posted because a Toast must be made on the main thread.
        Clock.getMainThread().post { Toast.makeText(screen.host().activity, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Builds the UI over the landscape, on the first stage add (the parts read the stage).
     */
    private val forecastJoin: () -> Unit = {
        forecastPanel?.let { if (it.parent == null && context.model.location.getId() != null) addChild(it) }
    }

    /**
     * The add order sets the stacking: header, HUD, pull circle, info panel, time bar, live panel.
     * The forecast panel is added later and lands on top.
     */
    private fun buildUi() {
        header = HeaderView(screen).also { addChild(it) }
        hudController = HudController(this).also {
            addChild(it.getOrCreateView())
            it.refresh()
            // the info panel sits under the HUD, whose size comes with its text and date
            it.view.sizeSignal.add { _: rs.core.event.Event -> fitToView() }
        }
        pullRefresh = PullRefresh(this).also { addChild(it.getOrCreateView()) }
        infoPanel = DisplayInspector(context).also { addChild(it.view) }
        timeBar = TimeBar(context.model.location, context.model.momentModel).also { addChild(it) }
        livePanel = LivePanel(context.model.momentModel.moment).also { addChild(it) }
        // The panel is built now but added only once the location has an id. Its timeBar must
        // already exist.
        forecastPanel = ForecastPanel(context.model.location).also { it.timeBar = checkNotNull(timeBar) }
        // The forecast panel needs the location's id: it joins once the location has loaded.
        context.model.location.onChange.add(forecastJoin)
        // This joins at once when the location has already loaded.
        forecastJoin()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A null header means the first stage add. Later adds only subscribe to size changes
        // again.
        if (header == null) buildUi()
        requireStage().sizeChangedEvent.add(viewSizeListener)
        fitToView()
    }

    override fun doStageRemoved() {
        // Removed before super, while requireStage() still has a stage.
        requireStage().sizeChangedEvent.remove(viewSizeListener)
        super.doStageRemoved()
    }

    override fun doDispose() {
        // Removing this listener keeps a later location change from adding the panel to a disposed
        // container.
        context.model.location.onChange.remove(forecastJoin)
        hudController?.dispose()
        pullRefresh?.release()
        super.doDispose()
    }

    /**
     * Order matters here: the header first (HUD, info panel, live panel and pull circle use its
     * bottom), then the time bar before the forecast panel, which stacks on the bar's y.
     */
    private fun fitToView() {
        val stage = requireStage()
        setSize(stage.viewWidth.toFloat(), stage.viewHeight.toFloat())
        landscapeNest.setSize(stage.viewWidth.toFloat(), stage.viewHeight.toFloat())
        glass.setSize(stage.viewWidth.toFloat(), stage.viewHeight.toFloat())
        val top = header?.let {
            it.setSize(stage.viewWidth.toFloat(), it.headerWidth)
            it.validate()
            it.headerWidth
        } ?: 0f
        hudController?.view?.let { it.y = top }
        infoPanel?.view?.let {
            // 8 dp in from the right edge: a 1080 px view at scale 3 gives x = 1056.
            it.x = stage.viewWidth - 8f * stage.colorScheme.getScale()
            // Directly under the HUD, or under the header if there is no HUD.
            it.y = top + (hudController?.view?.height ?: 0f)
        }
        timeBar?.let {
            // 72 dp at the bottom: a 1920 px view at scale 3 gives height 216 and y 1704.
            it.setSize(stage.viewWidth.toFloat(), 72f * stage.colorScheme.getScale())
            it.y = stage.viewHeight - it.height
        }
        forecastPanel?.let {
            it.setWidth(stage.viewWidth.toFloat())
            // The forecast panel sits directly above the time bar, or at the view's bottom without
            // one.
            it.y = (timeBar?.y ?: stage.viewHeight.toFloat()) - it.getHeight()
        }
        livePanel?.let {
            it.x = 8f * stage.colorScheme.getScale()
            // The live panel sits 8 dp in from the left and 8 dp under the header.
            it.y = top + 8f * stage.colorScheme.getScale()
            it.layout()
        }
        // The pull circle is centred across the view, 24 dp under the header.
        pullRefresh?.setTargetPosition(stage.viewWidth / 2f, top + 24f * stage.colorScheme.getScale())
        // Dispatched only after every part has been placed.
        movedEvent.dispatch(this)
    }
}
