package app.parts

import app.geometry.ActorComponent
import app.thunder.Actor

/**
 * The part the landscape adds after its first init, bound to the landscape's context.
 */
class ContextPart(private val actor: Actor) : ActorComponent("context")
