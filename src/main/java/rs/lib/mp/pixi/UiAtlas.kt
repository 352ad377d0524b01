/*
 * Texture atlas for UI graphics that requires a frame named reserved at construction and keeps
 * that frame's y plus 2 as reservedSize.
 */
package rs.lib.mp.pixi

import atlas.AtlasStructure

class UiAtlas(texture: MpTexture, atlas: AtlasStructure, yOffset: Int) : TextureAtlas(texture, atlas, yOffset) {
    val reservedSize: Int

    init {
        val reserved = checkNotNull(findFrame("reserved"))
        this.reservedSize = reserved.y.toInt() + 2
    }

    fun getTexture(name: String): Texture = requireRegion(name)

}
