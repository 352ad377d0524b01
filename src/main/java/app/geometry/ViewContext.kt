package app.geometry

import app.thunder.Actor
import rs.core.event.DataEvent
import rs.core.event.Signal
import sound.SoundManager

/**
 * The landscape context as the actors of one view use it: its change signal, colours and sounds.
 */
class ViewContext(val context: Actor) {
    val onChange: Signal<DataEvent>
        get() = context.onChange
    val soundPlayer: SoundManager
        get() = context.soundManager

    /**
     * The context runs (it is not disposed).
     */
    fun isEnabled(): Boolean = !context.getLandscapeState().isBusy()

    /**
     * The layer defaults to "ground", as in Actor.computeColorTransform.
     */
    fun computeTransform(ct: FloatArray, z: Float, layer: String = "ground") = context.computeColorTransform(ct, z, layer)
}
