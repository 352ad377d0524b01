package window

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManager
import rs.lib.mp.pixi.RsKeyEvent
import screen.ScreenView
import surface.GlSurfaceView

/**
 * A window of the app on an Activity: the GL surface its screen is drawn on. It hands the
 * Activity's key presses (the key downs, action 0 as the key handlers read it) to the screen on
 * the GL thread.
 */
abstract class AppWindow(val activity: Activity) {
    val glSurfaceView = GlSurfaceView(activity)
    val stageManager = StageManager(this)
    val dialogManager = DialogManager(activity)

    abstract fun getScreen(): ScreenView

    /**
     * The launcher intent asks for the football game ("game" extra "football").
     */
    fun launchesGame(): Boolean = activity.intent?.getStringExtra("game") == "football"

    /**
     * The launcher intent asks for the landscape editor (a true "edit" extra).
     */
    fun launchesEditor(): Boolean = activity.intent?.getBooleanExtra("edit", false) == true

    fun dispatchKey(event: KeyEvent) {
        // Key ups are dropped, so each press reaches the screen once. Repeats also arrive as
        // downs.
        if (event.action != KeyEvent.ACTION_DOWN) return
        // A copy is taken because the screen reads it later, on the GL thread.
        val e = RsKeyEvent(KeyEvent(event))
        glSurfaceView.queueEvent { getScreen().dispatchKey(e) }
    }

    /**
     * Frees, on the GL thread, the renderer with its stage and textures; needs a live GL context.
     */
    fun release() {
        // The renderer is read now on the calling thread and disposed later on the GL thread.
        val renderer = glSurfaceView.renderer
        glSurfaceView.queueEvent { renderer.dispose() }
    }

    fun createDialog(): AppDialog = AppDialog(activity)

    /**
     * Offers the text to the apps that take shared text (an ACTION_SEND chooser), on the main
     * thread.
     */
    fun share(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser asks the user each time instead of using a default app.
        activity.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * A game keeps the screen on while it is played; called on the main thread.
     */
    fun onGameBegin() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun onGameEnd() {
        // Lets the screen sleep again. Clearing a flag that is not set does nothing.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The screen's UI is on its stage (on the GL thread).
     */
    open fun onScreenReady() {
    }

    /**
     * Disposes only the screen. release frees the renderer.
     */
    open fun dispose() {
        getScreen().dispose()
    }
}
