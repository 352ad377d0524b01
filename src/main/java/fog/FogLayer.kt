package fog

import app.sky.BaseSky
import app.sky.SkyLayer
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayTile

/**
 * A grey veil over the sky while the weather's condition is "fog".
 */
class FogLayer(sky: BaseSky) : SkyLayer(sky) {
    private val veil = DisplayTile()

    init {
        name = "FogLayer"
        veil.color = 0xc8c8c8
        veil.alpha = 0.7f
        addChild(veil)
    }

    override fun onSkyModelDelta(e: Event) {
        // Any sky change revalidates; onValidate sets visibility and size together.
        invalidate()
    }

    override fun onValidate() {
        veil.isVisible = skyModel.weather.condition == "fog"
        veil.setSize(width, height)
    }
}
