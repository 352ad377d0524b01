package screen

import app.landscape.LandscapeStage
import app.thunder.Actor
import football.FootballGame
import rs.core.severe
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import task.PreloadTask
import ui.header.ScreenUi
import ui.header.StageContainer
import window.AppWindow
import y7.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.edit.Wizard

/**
 * A screen of a window, drawn by its renderer's stage. It makes that stage when the renderer asks
 * (on the GL thread), preloads, then puts its UI root, the StageContainer, on the stage. Pointer
 * and key events reach the stage through it, on the GL thread.
 */
abstract class ScreenView(private val awin: AppWindow, clientItem: String) : Stage.StageFactory {
    private var container: StageContainer? = null
    val controller = ScreenController(this)
    private val screenLayout = ScreenLayout()
    /**
     * Lazy, so the model and its location search are made only on first use.
     */
    private val screenModel by lazy { ScreenModel(this) }

    /**
     * The screen's mode: 1 is the main screen, where the header offers the location search.
     */
    var mode = 1

    val stageContainer: StageContainer
        get() = stageContainer()

    fun layout(): ScreenLayout = screenLayout

    fun getModel(): ScreenModel = screenModel

    abstract fun getRenderer(): Renderer

    open fun preload(preloadTask: PreloadTask) {
    }

    open fun dispose() {
    }

    fun host(): AppWindow = awin

    fun ui(): ScreenUi = stageContainer().getUi()

    /**
     * The landscape context of the screen's UI root.
     */
    fun context(): Actor = stageContainer().context

    fun isClosing(): Boolean = awin.activity.isFinishing

    /**
     * The renderer's stage; none before the first surface has made the renderer.
     */
    protected open fun findStage(): Stage? = getRenderer().stage()

    /**
     * The screen's UI root; there is none until the preload has finished.
     */
    fun stageContainer(): StageContainer = checkNotNull(container)

    fun getContainer(): StageContainer = stageContainer()

    /**
     * Runs on the GL thread and returns the stage at once; the UI root joins it only when the
     * preload succeeds.
     */
    override fun create(renderer: Renderer?): Stage {
        val stage = LandscapeStage(checkNotNull(renderer))
        // The location and its weather load beside the preload: the screen shows without them
        YoModel.locationManager.requestWeather()
        val preloadTask = PreloadTask(stage)
        preload(preloadTask)
        // On failure the stage stays empty and the container null, so stageContainer() and all
        // that goes through it keep failing.
        preloadTask.onFinishCallback = Task.OnFinishListener {
            if (preloadTask.isSuccess) {
                val c = StageContainer(Actor(stage), this)
                c.name = "StageContainer"
                // Set first, as the landscape load, game and editor below may reach it through
                // stageContainer().
                container = c
                stage.addChild(c)
                // The launcher intent's "landscapeId" extra picks another landscape of the repository
                c.loadLandscape(awin.activity.intent?.getStringExtra("landscapeId") ?: YoModel.landscapeManager.defaultLandscapeId)
                // The launcher intent's "game" extra "football" starts the football game over the screen
                if (awin.launchesGame()) FootballGame(this).start()
                // The launcher intent's "edit" extra runs the landscape editor: a new landscape of a picked photo
                if (awin.launchesEditor()) Clock.getMainThread().post { Wizard(awin).start() }
                // The host is told only once the UI root is on the stage and the landscape load
                // has begun.
                awin.onScreenReady()
            } else {
                severe("ScreenView preload failed, error=${preloadTask.error}")
            }
        }
        // Started after the finish callback is set, so a quick finish is not missed.
        preloadTask.start()
        return stage
    }

    /**
     * Events that come before the stage exists are dropped.
     */
    fun dispatchTouch(e: RsMotionEvent) {
        val stage = findStage() ?: return
        // Uses the event's own time, since it was queued to the GL thread before dispatch.
        stage.dispatchRsEvent(e, e.motionEvent.eventTime)
    }

    fun dispatchKey(e: RsKeyEvent) {
        // Key events go only to a LandscapeStage; a stage of another type fails the cast.
        val stage = findStage() as LandscapeStage? ?: return
        stage.handleEvent(e, e.keyEvent.eventTime)
    }
}
