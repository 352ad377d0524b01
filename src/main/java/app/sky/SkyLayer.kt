package app.sky

import app.thunder.Actor
import rs.core.event.Event
import rs.core.event.EventListener
import ui.layout.RsBox
import yo.lib.mp.gl.landscape.sky.model.SkyModel

abstract class SkyLayer(sky: BaseSky) : RsBox() {

    private var visible = false


    private val modelListener: EventListener<Event> = object: EventListener<Event> {
        override fun onEvent(value: Event) {
            this@SkyLayer.onSkyModelDelta(value)
        }
    }

    /**
     * The model comes from this sky, so layers share one SkyModel.
     */
    protected var sky: BaseSky = sky

    /**
     * As in BaseSky, the model listener follows the rendered state, and the guard prevents
     * duplicate adds.
     */
    override fun setRendered(value: Boolean) {
        if (this.visible == value) return
        super.setRendered(value)
        this.visible = value
        if (value) {
            this.getSkyModel().onChange.add(this.modelListener)
        } else {
            this.getSkyModel().onChange.remove(this.modelListener)
        }
    }

    override fun isRendered(): Boolean {
        return super.isRendered()
    }

    protected open fun onSkyModelDelta(e: Event) {}

    fun getLandscapeContext(): Actor {
        return this.getSkyModel().landscapeContext
    }


    fun getSkyModel(): SkyModel {
        return this.sky.getSkyModel()
    }




    protected fun layoutChildren() {
        for (i in this.getChildren()) {
            val child = i as? RsBox ?: continue
            child.setBounds(0f, 0f, this.getWidth(), this.getHeight())
        }
    }

}
