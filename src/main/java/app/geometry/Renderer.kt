package app.geometry

import app.thunder.Actor
import ui.layout.RsBox

/**
 * The landscape nest: the box on the screen that hosts the current landscape, sized to the box,
 * and the touch controller that scrubs time, pans and zooms it. A mode (e.g. "manifest", while a
 * landscape's manifest is edited) may be active on it.
 */
class Renderer(val context: Actor) : RsBox() {
    var landscape: Landscape? = null
        private set
    private var mode: String? = null
    private val touchController = LandscapeTouchController(this)

    init {
        name = "landscapeNest"
    }

    fun getTouchController(): LandscapeTouchController = touchController

    fun getMode(): String? = mode

    fun isModeActive(): Boolean = mode != null

    fun enterMode(value: String) {
        mode = value
    }

    fun exitMode() {
        mode = null
    }

    /**
     * Shows a loaded landscape in place of the current one, at the nest's size, activated and
     * playing.
     */
    fun setLandscape(value: Landscape) {
        val old = landscape
        // Setting the current landscape again does nothing, so it is not reactivated.
        if (old === value) return
        if (old != null) {
            // The old landscape is stopped, deactivated and removed, but not disposed.
            old.isPlay = false
            old.deactivate()
            removeChild(old)
        }
        landscape = value
        addChild(value)
        // Sized before activation, so its views lay out at the nest's size from the start.
        value.setViewSize(getWidth().toInt(), getHeight().toInt())
        value.activate()
        value.isPlay = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        touchController.start()
    }

    override fun doStageRemoved() {
        touchController.dispose()
        super.doStageRemoved()
    }

    override fun applyLayout() {
        super.applyLayout()
        val l = landscape ?: return
        // Each relayout of the nest passes the new size on and invalidates the landscape.
        l.setViewSize(getWidth().toInt(), getHeight().toInt())
        l.invalidate()
    }
}
