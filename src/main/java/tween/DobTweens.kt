package tween

import animation.Tween
import rs.lib.mp.pixi.DisplayObject

/**
 * Tweens on a display object's position.
 */
object DobTweens {
    /**
     * Each tween drives one coordinate through the object's wrapper: x here, y below.
     */
    fun createXTween(dob: DisplayObject): Tween = Tween(dob.xWrapper)

    fun createYTween(dob: DisplayObject): Tween = Tween(dob.yWrapper)
}
