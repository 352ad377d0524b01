/*
 * Builds MpBitmapTextureLoadTask instances by constructing a BitmapTextureLoadTask from either a
 * ResourceLocator or a string path, passing the optional target texture straight through.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator
import textures.BitmapTextureLoadTask

object BitmapTextureLoadTaskFactory {
	fun createFromLocator(renderer: Renderer, locator: ResourceLocator, texture: MpTexture? = null): MpBitmapTextureLoadTask {
		return BitmapTextureLoadTask(renderer, locator, texture)
	}

	fun createFromPath(renderer: Renderer, path: String, texture: MpTexture? = null): MpBitmapTextureLoadTask {
		return BitmapTextureLoadTask(renderer, path, texture)
	}
}
