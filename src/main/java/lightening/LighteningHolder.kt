/*
 * Wraps one lightning image in a container that LighteningBox positions and scales.
 */
package lightening

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage

class LighteningHolder(val body: RegionImage) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
