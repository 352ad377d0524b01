package rs.lib.mp.gl.actor

import rs.core.event.Event

/**
 * An event about one actor, e.g. PhysicsActor.EVENT_EXIT or "disposed".
 */
class ActorEvent(type: String, @JvmField val actor: PhysicsActor) : Event(type)
