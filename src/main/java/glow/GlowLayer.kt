package glow

import app.landscape.LandscapeStage
import app.sky.BaseSky
import app.sky.SkyLayer
import rs.lib.mp.pixi.DisplayObject

/**
 * Aircraft crossing the sky: spawnPlane() sends a "plane" of the shared aircraft sprite tree from
 * the left edge to the right one, at a fifth of the sky's height, in 20 s.
 */
class GlowLayer(sky: BaseSky) : SkyLayer(sky) {
    private val planes = ArrayList<DisplayObject>()
    private val frameListener: (Long) -> Unit = { onFrame() }
    private var ticking = false

    fun spawnPlane() {
        val tree = checkNotNull(LandscapeStage.current().textures.aircraftsTask.spriteTree)
        val plane = tree.getDisplayObject("plane")
        plane.x = 0f
        plane.y = height / 5f
        addChild(plane)
        planes.add(plane)
        // One frame listener serves all planes and is removed once the last plane has left.
        if (!ticking) {
            ticking = true
            requireStage().renderer.getTicker().onTick.add(frameListener)
        }
    }

    private fun onFrame() {
        val delta = requireStage().renderer.getTicker().delta
        // The list is copied because planes are removed during the loop.
        for (plane in planes.toList()) {
            // Crossing takes 20 s at any frame rate: with a 16 ms delta, a 1000 px sky moves 0.8
            // px.
            plane.x += width * delta / 20_000f
            if (plane.x > width) {
                removeChild(plane)
                planes.remove(plane)
            }
        }
        if (planes.isEmpty()) {
            ticking = false
            requireStage().renderer.getTicker().onTick.remove(frameListener)
        }
    }

    override fun doStageChange(attached: Boolean) {
        // Detaching stops the ticker but leaves the planes. The next spawnPlane restarts it.
        if (attached || !ticking) return
        ticking = false
        stage?.renderer?.getTicker()?.onTick?.remove(frameListener)
    }
}
