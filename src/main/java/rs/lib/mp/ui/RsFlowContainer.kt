package rs.lib.mp.ui

import app.controls.UiControl
import layout.FlowLayout

/**
 * A control that places its children by its layout when validated and takes the size they need.
 */
open class RsFlowContainer(private val layout: FlowLayout) : UiControl() {
    fun getLayout(): FlowLayout = layout

    fun setClipping(value: Boolean) {
        clipped = value
    }

    override fun doLayout() {
        // arrange returns the needed size as [width, height].
        val size = layout.arrange(children)
        applySize(size[0], size[1], false)
    }
}
