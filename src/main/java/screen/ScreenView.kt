package screen

import app.landscape.LandscapeStage
import rs.core.severe
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import task.PreloadTask
import ui.header.StageContainer
import window.AppWindow

/**
 * A screen of a window, drawn by its renderer's stage. It makes that stage when the renderer asks
 * (on the GL thread), preloads, then puts its UI root, the StageContainer, on the stage. Pointer
 * and key events reach the stage through it, on the GL thread.
 */
abstract class ScreenView(private val awin: AppWindow, clientItem: String) : Stage.StageFactory {
    private var container: StageContainer? = null

    abstract fun getRenderer(): Renderer

    open fun preload(preloadTask: PreloadTask) {
    }

    open fun dispose() {
    }

    fun host(): AppWindow = awin

    /**
     * The screen's UI root; there is none until the preload has finished.
     */
    fun stageContainer(): StageContainer = checkNotNull(container)

    override fun create(renderer: Renderer?): Stage {
        val stage = LandscapeStage(checkNotNull(renderer))
        val preloadTask = PreloadTask(stage)
        preload(preloadTask)
        preloadTask.onFinishCallback = Task.OnFinishListener {
            if (preloadTask.isSuccess) {
                val c = StageContainer()
                c.name = "StageContainer"
                container = c
                stage.addChild(c)
            } else {
                severe("ScreenView preload failed, error=${preloadTask.error}")
            }
        }
        preloadTask.start()
        return stage
    }

    /**
     * Events that come before the stage exists are dropped.
     */
    fun dispatchTouch(e: RsMotionEvent) {
        val stage = getRenderer().stage() ?: return
        stage.dispatchRsEvent(e, e.motionEvent.eventTime)
    }

    fun dispatchKey(e: RsKeyEvent) {
        val stage = getRenderer().stage() as LandscapeStage? ?: return
        stage.handleEvent(e, e.keyEvent.eventTime)
    }
}
