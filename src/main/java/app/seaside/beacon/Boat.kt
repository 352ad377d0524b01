/*
 * A physics actor whose horizontal velocity is speed times 20, flipped when moving left; speed
 * -0.5 gives vx -10, flipped.
 */
package app.seaside.beacon

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

class Boat(dob: DisplayObject) : PhysicsActor(dob) {
    private var speed = 1.0f

    init {
        name = "boat"
    }

    private fun updateFlip() {
        vx = speed * 20.0f
        isFlipX = vx < 0.0f
    }

    fun setSpeed(value: Float) {
        if (speed == value) return
        speed = value
        updateFlip()
    }
}
