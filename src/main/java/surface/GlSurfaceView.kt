package surface

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import render.AndroidPixiRenderer
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import y7.Clock

/**
 * The GL surface of a window. It owns the renderer, made on the GL thread with the first surface
 * (the stage comes from stageFactory), and passes the surface's callbacks to it. Touches reach
 * onTouch as RsMotionEvents on the GL thread.
 */
class GlSurfaceView(context: Context) : GLSurfaceView(context) {
    val onTouch = Signal<RsMotionEvent>()
    lateinit var stageFactory: Stage.StageFactory
    lateinit var renderer: AndroidPixiRenderer
        private set

    /**
     * False until the first surface has made the renderer.
     */
    fun hasRenderer(): Boolean = ::renderer.isInitialized

    init {
        setEGLContextClientVersion(2)
        // Asks to keep the GL context through a pause so its textures survive; a device may still
        // drop it.
        preserveEGLContextOnPause = true
        setRenderer(object : Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                // onSurfaceCreated runs again for each new surface; the thread controller and
                // renderer are made only the first time.
                if (!::renderer.isInitialized) {
                    // A device's GL thread has no Looper: work posted to it waits for the next frame.
                    Clock.setCurrentThreadController(ThreadController("gl", null))
                    // stageFactory must be set before the first surface, or this throws.
                    renderer = AndroidPixiRenderer("gl", stageFactory)
                }
                renderer.onSurfaceCreated()
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
                renderer.onSurfaceChanged(width, height)
            }

            override fun onDrawFrame(gl: GL10?) {
                renderer.onDrawFrame()
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The system recycles the event after this call; the GL thread gets a copy.
        val e = RsMotionEvent(MotionEvent.obtain(event))
        // queueEvent runs the dispatch on the GL thread.
        queueEvent { onTouch.dispatch(e) }
        // Every touch is claimed, so none passes to the views behind.
        return true
    }

    /**
     * Stops the frames; the renderer is freed by the window (AppWindow.release).
     */
    fun dispose() {
        onPause()
    }
}
