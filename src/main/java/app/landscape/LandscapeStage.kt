/*
 * A rendering stage for the landscape that owns its texture set, a lazily created Controller and
 * SeasonalModel, and routes key events. doDispose resets the control skin and releases textures,
 * model and controller before the base class disposes. Key events go to the stage's own key
 * listeners first and reach the focus manager only if those listeners leave them unconsumed.
 */
package app.landscape

import app.controls.ActionProvider
import control.Controller
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.Renderer
import seasonal.SeasonalModel

class LandscapeStage(renderer: Renderer) : MpStage(renderer) {
    val textures = LandscapeTextures(renderer)
    /**
     * The stage's display mode; 4 lets landscape views preload asynchronously.
     */
    var mode = 0

    /**
     * The landscape's physics world (0: none yet).
     */
    var physicsWorldId = 0L
    /**
     * Created on first use. doDispose reads both lazy values, so disposing a stage that never used
     * them creates them first.
     */
    private val controllerLazy = lazy { Controller() }
    val controller by controllerLazy

    private val modelLazy = lazy { SeasonalModel() }
    val model by modelLazy

    override fun doDispose() {
        this.colorScheme.controlSkin?.reset()
        textures.disposeTextures()
        this.model.dispose()
        this.controller.dispose()
        super.doDispose()
    }

    companion object {
        /**
         * The cast throws if the current stage is not a LandscapeStage.
         */
        fun current(): LandscapeStage = MpStage.current() as LandscapeStage
    }

    /**
     * Returns true when a key listener consumed the event; otherwise returns the focus manager's
     * processEvent result.
     */
    fun handleEvent(rsEvent: KeyEvent, timestamp: Long): Boolean {
        this.keyEvents.dispatch(rsEvent)
        if (rsEvent.consumed) {
            return true
        }
        // The cast throws if the focus manager is not an ActionProvider.
        val wm = this.colorScheme.focusManager as ActionProvider
        return wm.processEvent(rsEvent)
    }

}
