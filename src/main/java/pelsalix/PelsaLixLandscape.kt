/*
 * Places two egg actors from the pelsaLix model on the landscape's ground container during init,
 * each with its own position, rotation and distance.
 */
package pelsalix

import app.eggs.EggActor
import app.geometry.ActorComponent
import kotlin.math.PI
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLixLandscape: ActorComponent() {

    init {
        eigenScale = 1e3f
    }

    override fun doDispose() {
    }

    override fun doInit() {
        val ground = container.getChildByName("ground_mc") as DisplayObjectContainer
        val model = activeModel.pelsaLix
        // Both eggs share this scale, 0.65 of vectorScale.
        val actorScale = vectorScale.let {it * 0.65f}

        var egg = model.getEgg(0)
        var eggActor = EggActor(egg, landscapeView)
        eggActor.updateWorldPosition(ground, 478.4f, 663.65f)
        eggActor.scale = actorScale
        // The first egg is turned a quarter turn (π/2 radians) and set 40 m away; the second stays
        // unrotated at 1000 m.
        eggActor.rotation = PI.toFloat() / 2f
        eggActor.distanceMeters = 40f
        ground.addChild(eggActor)

        egg = model.getEgg(1)
        eggActor = EggActor(egg, landscapeView)
        eggActor.updateWorldPosition(ground, 580f, 620f)
        eggActor.scale = actorScale
        eggActor.rotation = 0f
        eggActor.distanceMeters = 1000.0f
        ground.addChild(eggActor)

    }
}
