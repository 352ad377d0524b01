/*
 * Gives plane scripts a shortcut to their plane's physics actor.
 */
package airport.runaway

import ma.Script
import rs.lib.mp.gl.actor.PhysicsActor

abstract class PlaneComponent(var plane: PlaneSymbolPart) : Script() {

    val actor: PhysicsActor
        get() = plane.actor
}
