/*
 * Sky layer that stacks a cloud backdrop under a cloud sprite layer, both built from the same sky
 * and atlas. When added to the stage it inserts them at child indices 0 and 1, and each validation
 * passes this layer's size on to them.
 */
package cloud

import app.sky.BaseSky
import app.sky.SkyLayer
import backdrop.CloudBackdrop
import rs.lib.mp.pixi.TextureAtlas

class CloudLayer(sky: BaseSky, atlas: TextureAtlas) : SkyLayer(sky) {

    private var overlay: SkyLayer? = null

    /**
     * Lazy, so the backdrop is built on first access, normally from doStageAdded.
     */
    val backLayer: CloudBackdrop by lazy { createBackLayer(sky, atlas) }

    val frontLayer: CloudSpriteLayer by lazy { createFrontLayer(sky, atlas) }

    private fun createBackLayer(sky: BaseSky, atlas: TextureAtlas): CloudBackdrop {
        return CloudBackdrop(sky, atlas)
    }

    private fun createFrontLayer(sky: BaseSky, atlas: TextureAtlas): CloudSpriteLayer {
        return CloudSpriteLayer(sky, atlas)
    }

    override fun doStageAdded() {
        super.doStageAdded()

        addChildAt(backLayer, 0)
        // frontLayer goes right above backLayer, so the cloud sprites are drawn over the backdrop.
        addChildAt(frontLayer, 1)
    }

    override fun onRenderedChanged(rendered: Boolean) {
        // Invalidating on becoming rendered makes onValidate resize the children; losing rendering
        // does nothing.
        if (!rendered) return
        invalidate()
    }

    override fun onValidate() {
        backLayer.setSize(width, height)
        frontLayer.setSize(width, height)
        overlay?.setSize(width, height)
    }

}
