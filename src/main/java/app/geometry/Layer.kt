package app.geometry

import rs.lib.mp.pixi.DisplayObject

/**
 * A layer of a landscape's display.
 */
class Layer {
    /**
     * Layout parameters of a layer's owner; the content height is the owner's by default.
     */
    open class Params(val owner: DisplayObject) {
        /**
         * Subclasses override this to give a height. NaN stands for none of its own.
         */
        open fun getContentHeight(): Float = Float.NaN
    }
}
