/*
 * Two root parts are added in order, the night view switcher and then the photo part. Preloading
 * hands the switcher's view loads to the parent task, and the photo part has its own preload task
 * that loads its texture from the landscape's local folder. The part's content and its disposal
 * both reach that texture through the stored task.
 */
package landscape.photo

import app.geometry.ActorComponent
import app.geometry.Landscape
import landscape.views.NightViewSwitcher
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.LandscapeDiskRepository

/**
 * A landscape the user made from a photo: the sky under the photo (photo.jpg of its folder),
 * which covers the view's landscape size (the manifest's, the photo's pixels).
 */
class PhotoLandscape : Landscape() {
    private val viewSwitcher = NightViewSwitcher()

    override fun doInit() {
        rootPart.add(viewSwitcher)
        rootPart.add(PhotoPart())
    }

    override fun onPreload(parent: CompositeTask) {
        viewSwitcher.preloadViews(parent)
    }

    private class PhotoPart : ActorComponent("photo") {
        private var textureTask: MpBitmapTextureLoadTask? = null

        override fun doCreatePreloadTask(): Task {
            // checkNotNull throws IllegalStateException when the landscape info has no local path.
            val path = checkNotNull(landscape.requireInfo().localPath) + "/" + LandscapeDiskRepository.PHOTO
            return BitmapTextureLoadTaskFactory.createFromPath(renderer, path).also { textureTask = it }
        }

        override fun getContentParent(): DisplayObjectContainer = landscape.requireLandscapeView().displayRoot

        override fun doCreateContent(): DisplayObject {
            // This throws if the preload task was never created, since the image is built from
            // that task's texture.
            val image = RegionImage(Texture(checkNotNull(textureTask).requireTexture()), true)
            image.name = "photo"
            return image
        }

        override fun doDispose() {
            textureTask?.texture?.dispose()
        }
    }
}
