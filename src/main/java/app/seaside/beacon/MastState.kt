/*
 * Holds one mast's sway state (base y, phase angle, amplitude, speed) for its display object.
 */
package app.seaside.beacon

import rs.lib.mp.pixi.DisplayObject

class MastState(private val dob: DisplayObject) {
    var baseY = 0.0f
    var angle = 0.0f
    var amplitude = 0.0f
    var speed = 0.0f

    fun getDisplayObject(): DisplayObject {
        return dob
    }
}
