/*
 * Moon drawn in three layers: a back image, a body image fixed to the last phase texture, and a
 * shadow movie clip over the same 16 phase textures. The clip's frame shows the phase. With the
 * interactive debug flag set, a ticker steps the phase by 0.05 on each tick, wraps to 0 above 1.02
 * and redraws the frame.
 */
package sky.celestial

import astro.PhaseIndexer
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.TextureAtlas
import utils.StringUtil
import ui.layout.Ticker
import debug.DebugFlags

class MoonView(
    atlas: TextureAtlas,
) : DisplayObjectContainer() {
    private val back: RegionImage
    val body: RegionImage
    private val shadow: MovieClip

    private val ticker = Ticker()

    private val tickListener = object : Ticker.Listener {
        override fun onTick(e: RsEvent) {
            phase += 0.05f
            if (phase > 1.02) phase = 0f
            updateFrame(phase)
        }
    }

    private var phase = 0f

    init {
        name = "Moon"

        if (DebugFlags.interactive) isInteractive = true

        // Loads 16 regions named with the formatted indices 0 to 15. A missing region throws.
        val phaseTextures =
            (0..15).map {
                atlas.findRegion("moon_phase_${StringUtil.formatNumber(it)}")
                    ?: error("Required value was null.")
            }

        val backTexture = atlas.findRegion("moon_back")
        back = RegionImage(backTexture)
        back.name = "back"
        back.pivotX = back.width / 2f
        back.pivotY = back.height / 2f
        addChild(back)

        body = RegionImage(phaseTextures[15])
        body.name = "body"
        body.pivotX = body.width / 2f
        body.pivotY = body.height / 2f
        body.layerIndex = 1
        addChild(body)

        shadow = MovieClip(phaseTextures.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2f
        shadow.pivotY = shadow.height / 2f
        shadow.color = 0xffffff
        // The shadow is drawn at 1.1 times the body size.
        shadow.scale = 1.1f
        addChild(shadow)
    }

    override fun doAdded() {
        super.doAdded()
        if (DebugFlags.interactive) {
            ticker.add(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.interactive) {
            // Clearing the ticker on removal stops the debug phase animation.
            ticker.clear()
        }
    }

    /**
     * Only the back and the shadow take this color. The body is tinted separately through its
     * color transform.
     */
    fun applyColor(c: Int) {
        back.color = c
        shadow.color = c
    }

    /**
     * A negative index from PhaseIndexer hides the shadow. Otherwise frames are reversed, so index
     * 0 shows frame 15.
     */
    fun updateFrame(phase: Float) {
        val index = PhaseIndexer.indexOf(phase)
        shadow.isVisible = index >= 0
        if (index >= 0) shadow.gotoFrame(15 - index)
    }

    fun setShadowRotation(r: Float) {
        shadow.rotation = r
    }
}
