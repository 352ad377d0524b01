/*
 * Base class for edit pages whose setup and teardown run on the GL thread. doStart and doFinish
 * post glStart and glFinish to glThreadController. Those set isGlRunning and then call the
 * doGlStart and doGlFinish hooks that subclasses override. Both layout entry points check the
 * thread and end in doLayout.
 */
package yo.lib.mp.window.edit

import app.geometry.Landscape
import app.geometry.Renderer
import rs.lib.mp.pixi.DisplayTile
import ui.header.StageContainer

abstract class GlPage(val title: String) : Page() {
    /**
     * Set only inside the posted callbacks, so it changes after doStart or doFinish returns, once
     * the post has run.
     */
    var isGlRunning: Boolean = false

    override fun doStart() {
        glThreadController.post(::glStart)
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    override fun doFinish() {
        glThreadController.post(::glFinish)
    }

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    protected open fun doGlStart() {
        // override it
    }

    protected open fun doGlFinish() {
        // override it
    }

    protected open fun doLayout() {
        // override to layout the screen
    }

    protected val landscapeNest: Renderer get() = screen.landscapeNest

    /**
     * Throws IllegalStateException when the current screen has no landscape.
     */
    protected val landscape: Landscape get() = checkNotNull(screen.landscape)

    val glass: DisplayTile get() = screen.glass

    val screen: StageContainer get() = host.win.stageManager.currentScreen

    fun layout() {
        glThreadController.checkThread()
        doLayout()
    }

    fun onAfterScreenLayout() {
        glThreadController.checkThread()
        layout()
    }

}
