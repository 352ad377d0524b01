package rs.lib.mp.gl.actor

/**
 * Maps an actor between locations. PhysicsActor accepts one but does not apply it.
 */
class LocationTransform
