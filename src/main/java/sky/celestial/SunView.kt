/*
 * Sun view made of a back disc from the "moon_back" region and a crown from the "crown" region,
 * both pivoted at their centres. SunBox sets their scale, tint and alpha.
 */
package sky.celestial

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.TextureAtlas

class SunView(
    atlas: TextureAtlas,
) : DisplayObjectContainer() {
    val back: RegionImage
    val crown: RegionImage

    init {
        name = "Sun"

        back = RegionImage(atlas.findRegion("moon_back"))
        back.pivotX = back.width / 2f
        back.pivotY = back.height / 2f
        back.scaleX = 1f
        back.scaleY = 1f
        addChild(back)

        crown = RegionImage(atlas.findRegion("crown"))
        crown.pivotX = crown.width / 2f
        crown.pivotY = crown.height / 2f
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }
}
