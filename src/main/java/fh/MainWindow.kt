package fh

import android.app.Activity
import app.gl.GlStage
import rs.core.thread.ThreadController
import window.AppWindow

/**
 * The app's main window: its screen is the GL stage of the surface.
 */
class MainWindow(activity: Activity) : AppWindow(activity) {
    private val screen = GlStage(this, glSurfaceView, "main")

    init {
        glSurfaceView.stageFactory = screen
    }

    override fun getScreen(): GlStage = screen

    /**
     * The thread the screen's display objects live on (the GL thread); it exists once the
     * surface has been created.
     */
    fun getThreadController(): ThreadController = glSurfaceView.renderer.getThread()
}
