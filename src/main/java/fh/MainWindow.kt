package fh

import android.app.Activity
import app.gl.GlStage
import app.tutorial.TutorialTimeSwipeController
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.UiAtlas
import screen.ScreenModel
import window.AppWindow
import yo.lib.mp.model.options.UiOptions

/**
 * The app's main window: its screen is the GL stage of the surface.
 */
class MainWindow(activity: Activity) : AppWindow(activity) {
    /**
     * Declared before init so it is set when init hands it to the surface.
     */
    private val screen = GlStage(this, glSurfaceView, "main")
    var tutorial: TutorialTimeSwipeController? = null
        private set

    init {
        // The surface builds its stage through this screen.
        glSurfaceView.stageFactory = screen
    }

    override fun getScreen(): GlStage = screen

    fun getModel(): ScreenModel = screen.getModel()

    /**
     * The UI atlas of the screen's stage; none before the stage is made.
     */
    val uiAtlas: UiAtlas?
        get() = screen.getRenderer().stage()?.uiAtlas

    /**
     * The thread the screen's display objects live on (the GL thread); it exists once the
     * surface has been created.
     */
    fun getThreadController(): ThreadController = glSurfaceView.renderer.getThread()

    /**
     * On the main screen the time-swipe tutorial runs until it has been finished once (gone
     * through or closed); not under a game or the editor that the launch asked for.
     */
    override fun onScreenReady() {
        // Returning here leaves tutorial null.
        if (UiOptions.isTimeSwipeTutorialDone || launchesGame() || launchesEditor()) return
        val t = TutorialTimeSwipeController(this)
        tutorial = t
        // Only a finished tutorial sets the option; a change that doesn't finish it leaves it
        // unset, so it runs again on the next screen.
        t.changeEvent.add { _: Any? -> if (t.isFinished) UiOptions.isTimeSwipeTutorialDone = true }
        t.start()
    }
}
