package app.man

import rs.lib.mp.gl.actor.PhysicsActor

/**
 * A person of the landscape, e.g. a train's passenger or engineer.
 */
class Man(val body: ManBody) : PhysicsActor(body.sprite) {
    var role = ManRole.PASSENGER
    var isSeated = false
    /**
     * Kept apart from role; neither one sets the other.
     */
    var isPassenger = false

    /**
     * Turns the body to the side of the direction.
     */
    fun applyDirection() {
        body.face(directionSign)
    }
}
