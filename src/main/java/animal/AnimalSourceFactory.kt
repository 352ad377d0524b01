package animal

import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas
import ui.layout.ClipVectorSource

/**
 * Turns an animal atlas into the clips its walkers share: the walk clip of frames
 * "<role name>_walk_1".."_n" (role 0 "horse", role 1 "cow").
 */
object AnimalSourceFactory {
    private val roleNames = arrayOf("horse", "cow")

    fun create(role: Int, atlas: TextureAtlas): ClipVectorSource {
        // Only roles 0 and 1 exist. The pivot below reads frames[0], so the clip needs at least
        // one frame.
        val walk = MovieClip(atlas.createTextures(roleNames[role] + "_walk_"))
        walk.name = "walk"
        // Stands on its feet at the middle, so it turns in place
        walk.pivotX = walk.frames[0].frame.width / 2
        walk.pivotY = walk.frames[0].frame.height
        return ClipVectorSource(arrayOf(walk))
    }
}
