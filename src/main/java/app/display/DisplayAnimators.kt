package app.display

import app.animation.ValueAnimator
import rs.lib.mp.pixi.DisplayObject

/**
 * Animators on display object properties.
 */
object DisplayAnimators {
    /**
     * Moves alpha through the object's alphaWrapper; set the target and duration before start().
     */
    fun createAlphaAnimator(dob: DisplayObject): ValueAnimator = ValueAnimator(dob.alphaWrapper)
}
