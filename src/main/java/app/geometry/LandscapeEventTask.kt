/*
 * Forwards events from the context's landscapeSignal to the abstract onLandscapeEvent, but only
 * while the box is rendered: the listener is added when rendering turns on and removed when it
 * turns off.
 */
package app.geometry

import app.thunder.Actor
import model.LandscapeModel
import rs.core.event.Event
import rs.core.event.EventListener
import ui.layout.RsBox

abstract class LandscapeEventTask(landscapeContext: Actor) : RsBox() {
    private val context: Actor = landscapeContext
    protected abstract fun onLandscapeEvent(event: Event)

    private val eventListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onLandscapeEvent(value)
        }
    }

    override fun setRendered(value: Boolean) {
        // Returning on an unchanged value keeps the same listener from being added twice or
        // removed when it was never added.
        if (super.isRendered == value) return
        super.setRendered(value)
        if (value) {
            context.landscapeSignal.add(eventListener)
        } else {
            context.landscapeSignal.remove(eventListener)
        }
    }

    protected fun getLandscapeContext(): Actor {
        return context
    }

    fun getLandscapeModel(): LandscapeModel {
        return context.model
    }
}
