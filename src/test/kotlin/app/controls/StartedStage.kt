package app.controls

import android.os.Looper
import app.landscape.LandscapeStage
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import task.PreloadTask
import y7.Clock

/**
 * A stage made as the program's start makes it (screen.ScreenView): a LandscapeStage on the GL
 * thread's controller, whose PreloadTask has loaded the UI atlas.
 */
fun startStage(): LandscapeStage {
    // startStage sets this controller as both the current thread's and the main one, so work
    // posted to either runs here.
    val thread = ThreadController("gl")
    Clock.setCurrentThreadController(thread)
    Clock.mainThreadController = thread
    GlCapabilities.INSTANCE.initialize()
    val renderer = Renderer("test")
    // Marked bound with no GL surface made here.
    renderer.setContextBound(true)
    val stage = LandscapeStage(renderer)
    val preload = PreloadTask(stage)
    preload.start()
    // Lets the preload run to its end. The check below stops at once if the UI atlas failed to
    // load.
    idle()
    check(preload.isSuccess)
    return stage
}

/**
 * Runs every task due now, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * A one-pointer touch of the given type (0 down, 1 up, 2 move, 3 cancel), sent through the stage.
 */
fun LandscapeStage.touch(type: Int, x: Float, y: Float) {
    // Every pointer query answers for the one pointer, id 0, at (x, y).
    val e = object : RsEvent(type, x, y, 0L) {
        override fun getButtonState() = 0
        override fun getPointerId(index: Int) = 0
        override fun getPointerType(index: Int) = 0
        override fun getPointerX(index: Int) = x
        override fun getPointerY(index: Int) = y
        override fun getPointerCount() = 1
    }
    dispatchRsEvent(e, 0L)
}
