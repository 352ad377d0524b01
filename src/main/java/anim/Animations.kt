package anim

import animation.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

/**
 * A shortcut to PropertyAnimator, which moves only the object's y.
 */
object Animations {
    /**
     * An animator of the object's properties.
     */
    fun animate(dob: DisplayObject): PropertyAnimator = PropertyAnimator(dob)
}
