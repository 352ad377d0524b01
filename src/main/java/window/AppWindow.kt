package window

import android.app.Activity
import android.view.KeyEvent
import rs.lib.mp.pixi.RsKeyEvent
import screen.ScreenView
import surface.GlSurfaceView

/**
 * A window of the app on an Activity: the GL surface its screen is drawn on. It hands the
 * Activity's key events to the screen on the GL thread.
 */
abstract class AppWindow(val activity: Activity) {
    val glSurfaceView = GlSurfaceView(activity)

    abstract fun getScreen(): ScreenView

    fun dispatchKey(event: KeyEvent) {
        val e = RsKeyEvent(KeyEvent(event))
        glSurfaceView.queueEvent { getScreen().dispatchKey(e) }
    }

    /**
     * Frees, on the GL thread, the renderer with its stage and textures; needs a live GL context.
     */
    fun release() {
        val renderer = glSurfaceView.renderer
        glSurfaceView.queueEvent { renderer.dispose() }
    }

    open fun dispose() {
        getScreen().dispose()
    }
}
