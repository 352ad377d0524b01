/*
 * Makes a new, unstarted FbAtlasLoadTask on each call; the caller starts it.
 */
package rs.lib.mp.fb

import resource.ResourceLocator

typealias MpFbTextureAtlas = atlas.AtlasStructure

object FbAtlasLoader {
    fun load(locator: ResourceLocator, rootType: String): FbAtlasLoadTask = FbAtlasLoadTask(locator, rootType)
}
