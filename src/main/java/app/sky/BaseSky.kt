/*
 * Wraps a SkyModel that a subclass draws, and ties the model's change listener and its thunder to
 * whether the box is rendered. Automatic model updates are off, so the model changes only when
 * something outside calls it. While the box is rendered, each onChange event reaches
 * onSkyModelDelta. Disposing the box disposes the model after the base teardown.
 */
package app.sky

import app.thunder.Actor
import rs.core.event.Event
import rs.core.event.EventListener
import ui.layout.RsBox
import yo.lib.mp.gl.landscape.sky.model.SkyModel

abstract class BaseSky(private val context: Actor) : RsBox() {

    private var visible = false
    private val skyModel = SkyModel(context)
    private val modelListener: EventListener<Event>

    init {
        this.skyModel.autoUpdate = false
        // Only a shown sky storms: its thunder is enabled while the sky is rendered.
        this.skyModel.weather.thunder.setEnabled(false)
        this.modelListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                this@BaseSky.onSkyModelDelta(value)
            }
        }
    }

    override fun setRendered(value: Boolean) {
        // Repeated calls with the same value return here, so the listener is added at most once
        // per shown period and removed once per hidden one.
        if (this.visible == value) return
        this.visible = value
        super.setRendered(value)
        if (value) {
            this.skyModel.onChange.add(this.modelListener)
        } else {
            this.skyModel.onChange.remove(this.modelListener)
        }
        this.skyModel.weather.thunder.setEnabled(value)
    }

    override val isRendered: Boolean
        get() = this.visible


    fun getSkyModel(): SkyModel {
        return this.skyModel
    }


    protected fun layoutChildren() {
        for (i in this.children) {
            val child = i as? RsBox ?: continue
            child.setBounds(0f, 0f, this.getWidth(), this.getHeight())
        }
    }



    override fun doDispose() {
        super.doDispose()
        this.skyModel.dispose()
    }

    protected abstract fun onSkyModelDelta(e: Event)

}
