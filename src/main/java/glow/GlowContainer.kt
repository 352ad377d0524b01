package glow

import app.sky.BaseSky
import app.sky.SkyLayer

/**
 * The sky layer that holds the glow layer and stretches it over the sky.
 */
class GlowContainer(sky: BaseSky) : SkyLayer(sky) {
    override fun onValidate() {
        // It re-lays out its children on every validation, so the glow layer follows the sky's
        // size.
        layoutChildren()
    }
}
