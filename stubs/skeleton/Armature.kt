package skeleton

import rs.lib.mp.pixi.DisplayObject

/**
 * Stand-in for a skeletal (Spine) armature, whose native runtime isn't here: it shows its display
 * object as it is and only keeps the animation's clock (ms played of the current animation).
 */
class Armature(private val dob: DisplayObject) {
    val animation = Animation()

    fun getDisplayObject(): DisplayObject = dob

    fun update(dtMs: Long) {
        animation.time += dtMs * animation.speed
    }

    class Animation {
        var name: String? = null
            private set
        var speed = 1f
        var time = 0f

        fun play(name: String) {
            this.name = name
            time = 0f
        }
    }
}
