package app.gl

import app.landscape.LandscapeStage
import task.PreloadTask
import render.AndroidPixiRenderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import screen.ScreenView
import ui.header.StageContainer
import window.AppWindow
import surface.GlSurfaceView

/**
 * Screen view drawn on a GL surface, receiving the surface's touch events.
 */
class GlStage(awin: AppWindow, private val glSurfaceView: GlSurfaceView, clientItem: String) : ScreenView(awin, clientItem) {

    init {
        glSurfaceView.onTouch.add(::onTouch)
    }

    val glSurface: GlSurfaceView
        get() = glSurfaceView

    val stage: StageContainer
        get() = stageContainer()

    val androidRenderer: AndroidPixiRenderer
        get() = getRenderer() as AndroidPixiRenderer

    private fun onTouch(event: RsMotionEvent) {
        dispatchTouch(event)
    }

    override fun preload(preloadTask: PreloadTask) {
        // the landscapes' shared textures (sky atlas, overcast, stars, ...)
        preloadTask.add(LandscapeStage.current().textures.repo)
    }

    override fun findStage(): Stage? = if (glSurfaceView.hasRenderer()) super.findStage() else null

    override fun dispose() {
        // No renderer before the first surface: nothing to release.
        if (glSurfaceView.hasRenderer() && androidRenderer.isActive()) {
            // The host is released only while the renderer is active; an inactive renderer skips
            // this step.
            host().release()
        }
        // A function reference to the same receiver equals the one added in init
        glSurfaceView.onTouch.remove(::onTouch)
        // The surface is disposed after the touch listener is removed, so no touch reaches this
        // view during or after teardown.
        glSurfaceView.dispose()
    }

    override fun getRenderer(): Renderer {
        return glSurfaceView.renderer
    }
}
