package app.controls

import rs.core.thread.DeferredTask
import rs.lib.mp.pixi.Stage

/**
 * The stage's UI manager (Stage.worldManager), built lazily by the stage and disposed with it.
 * It holds the focus manager and the control skin, and validates controls that asked for it
 * before the next frame, on the stage thread.
 */
class ColorScheme(val stage: Stage) {
    /**
     * Applies per-style initializers in UiControl.init(); set once the UI atlas is loaded.
     */
    var controlSkin: ControlSkin? = null

    @get:JvmName("focusManager")
    val focusManager = UiFocusManager()
    private val pendingControls = LinkedHashSet<UiControl>()
    private val validationTask = DeferredTask({ validateControls() }, "ColorScheme.validateControls()")

    fun getFocusManager(): UiFocusManager = focusManager

    fun getSkin(): ControlSkin? = controlSkin

    fun requestValidation(control: UiControl) {
        pendingControls.add(control)
        validationTask.schedule()
    }

    /**
     * Controls that ask again while this runs are validated in the same pass.
     */
    private fun validateControls() {
        while (pendingControls.isNotEmpty()) {
            val control = pendingControls.first()
            pendingControls.remove(control)
            control.validate()
        }
    }

    fun dispose() {
        validationTask.cancel()
        pendingControls.clear()
    }
}
