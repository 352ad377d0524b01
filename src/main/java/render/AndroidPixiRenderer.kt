package render

import android.os.SystemClock
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

/**
 * The renderer of an Android GL surface, driven by the surface's callbacks on the GL thread, whose
 * ThreadController is current. Work posted to it runs on that thread's queue between frames.
 */
class AndroidPixiRenderer(name: String, private val stageFactory: Stage.StageFactory) : Renderer(name) {
    /**
     * Frames drawn since the renderer was made.
     */
    var frameCount = 0
        private set
    private var lastFrameTime = -1L

    /**
     * The first surface gets the stage; a later one means the context and its GL objects were lost.
     */
    fun onSurfaceCreated() {
        // A second create means the old context is gone; the stage itself is kept.
        if (stage() != null) {
            dropSurface()
        }
        setContextBound(true)
        GlCapabilities.INSTANCE.initialize()
        if (stage() == null) {
            setStage(stageFactory.create(this))
        }
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        setSize(width, height)
        stage()?.setViewSize(width, height)
    }

    fun onDrawFrame() {
        // Posted work runs before the stage check, so it runs even before a stage exists.
        getThread().runQueue()
        val stage = stage() ?: return
        val time = SystemClock.uptimeMillis()
        // The first frame gets 0 elapsed, so nothing jumps by the whole uptime.
        val elapsed = if (lastFrameTime == -1L) 0L else time - lastFrameTime
        lastFrameTime = time
        stage.frameTime = time
        stage.frameUpdate(elapsed)
        renderFrame(time)
        frameCount++
    }
}
