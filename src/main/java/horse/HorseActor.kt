package horse

import app.geometry.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A walking animal of the landscape (role 0 a horse, 1 a cow): each frame it moves by vx (px/s)
 * and exits once it has passed exitX.
 */
class HorseActor(view: LandscapeView, private val role: Int, body: DisplayObject) : LandscapeActor(view, body) {
    var exitX = 0f

    fun getRole(): Int = role

    override fun tick(elapsed: Long) {
        super.tick(elapsed)
        // A standing actor never moves or exits.
        if (vx == 0f) return
        worldX += vx * elapsed / 1000f
        // The signs agree only once it is past exitX in its direction: vx 30, worldX 110, exitX
        // 100 gives 300.
        if ((worldX - exitX) * vx > 0) exited()
    }
}
