/*
 * Base for a sky layer that shares its owning sky's model. It receives model changes in
 * onSkyModelDelta only while rendered, and gets a single doStageChange hook for entering and
 * leaving a stage.
 */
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

    protected var sky: BaseSky = sky

    override fun setRendered(value: Boolean) {
        // Same-value calls return at once, so the listener is registered once per rendered period.
        if (this.visible == value) return
        super.setRendered(value)
        this.visible = value
        if (value) {
            this.skyModel.onChange.add(this.modelListener)
        } else {
            this.skyModel.onChange.remove(this.modelListener)
        }
    }

    protected open fun onSkyModelDelta(e: Event) {}

    override fun doStageAdded() {
        super.doStageAdded()
        doStageChange(true)
    }

    override fun doStageRemoved() {
        doStageChange(false)
        super.doStageRemoved()
    }

    /**
     * Called with true once the layer is on a stage, with false before it leaves it.
     */
    protected open fun doStageChange(attached: Boolean) {}

    val landscapeContext: Actor
        get() = this.skyModel.landscapeContext


    /**
     * Read through the sky each time, not cached.
     */
    val skyModel: SkyModel
        get() = this.sky.getSkyModel()




    /**
     * Stretches each box child to this layer's full bounds; children that are not boxes keep their
     * own geometry.
     */
    protected fun layoutChildren() {
        for (i in this.children) {
            val child = i as? RsBox ?: continue
            child.setBounds(0f, 0f, this.getWidth(), this.getHeight())
        }
    }

}
