package app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import fh.MainWindow

/**
 * The launcher Activity: it makes the main window, shows its GL surface and hands it the
 * lifecycle and key events (touches and size reach the surface view itself).
 */
class MainActivity : Activity() {
    lateinit var win: MainWindow
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        win = MainWindow(this)
        // The window's GL surface is the whole content view.
        setContentView(win.glSurfaceView)
    }

    override fun onResume() {
        super.onResume()
        // GLSurfaceView must be resumed and paused with its Activity: resumed after super here,
        // paused before super below.
        win.glSurfaceView.onResume()
    }

    override fun onPause() {
        win.glSurfaceView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The window is disposed before the Activity finishes its own teardown.
        win.dispose()
        super.onDestroy()
    }

    @Deprecated("Activity results reach the window's dialogs (the photo picker)")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that no dialog claims go on to the Activity's default handling.
        if (!win.dialogManager.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The window sees every key, but the return value is the Activity's, so the window cannot
        // consume a key.
        win.dispatchKey(event)
        return super.dispatchKeyEvent(event)
    }
}
