package app.man

import rs.lib.mp.pixi.DisplayObject

/**
 * Stand-in for a man's skeletal (Spine) body, whose native runtime isn't here: a static sprite.
 * It keeps the pose selected, the actions disabled and the side it faces, and draws none of them.
 */
class ManBody(val sprite: DisplayObject) {
    var pose: String? = null
        private set

    /**
     * 1 faces right, -1 left.
     */
    var facing = 1
        private set

    val poseController = PoseController()

    fun selectPose(name: String) {
        pose = name
    }

    fun face(sign: Int) {
        facing = sign
    }

    class PoseController {
        val actions = Actions()
    }

    class Actions {
        val disabled = HashSet<String>()

        fun disable(name: String) {
            disabled.add(name)
        }
    }
}
