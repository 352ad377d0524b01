package qg

import rs.lib.mp.pixi.DisplayObject

/**
 * A row of the info panel. Its host (the panel) shows and hides it, updates it when the model
 * changes and when the colours change.
 */
abstract class InfoWidget {
    /**
     * Set by the panel before any other call; reading it earlier throws.
     */
    internal lateinit var inspector: DisplayInspector

    fun info(): DisplayInspector = inspector

    abstract fun onShow()

    abstract fun onHide()

    abstract fun getView(): DisplayObject

    abstract fun update()

    open fun onColorsChanged() {
    }
}
