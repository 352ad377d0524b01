package textures

import resource.PathLocator
import resource.ResourceLocator
import rs.core.RsError
import rs.lib.mp.pixi.BitmapFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Renderer

/**
 * Loads an image into an MpTexture: reads and decodes it here, then uploads it on the renderer's
 * thread. A texture given in advance is filled; else a new one is made with flags = quality.
 */
class BitmapTextureLoadTask(private val renderer: Renderer, private val locator: ResourceLocator, texture: MpTexture?) : MpBitmapTextureLoadTask() {
    constructor(renderer: Renderer, path: String, texture: MpTexture?) : this(renderer, PathLocator(path), texture)

    init {
        setName("BitmapTextureLoadTask, $locator")
        setTexture(texture)
    }

    override fun doStart() {
        val bitmap = try {
            BitmapFactory.decodeBitmap(locator.readBytes())
        } catch (e: Exception) {
            // An RsError passes through unchanged. Any other failure is wrapped with the locator,
            // and nothing is uploaded.
            errorFinish(e as? RsError ?: RsError("Can't load $locator", e))
            return
        }
        val data = bitmap.data
        // This premultiplies RGBA in place: R, G and B are scaled by alpha/255, truncating. For
        // example, 200 with alpha 128 gives 100. It only applies to 4-channel bitmaps that have
        // data.
        if (isPremultiplied && bitmap.channels == 4 && data != null) {
            for (i in data.indices step 4) {
                val a = data[i + 3].toInt() and 255
                for (c in i until i + 3) data[c] = ((data[c].toInt() and 255) * a / 255).toByte()
            }
        }
        // A texture given in advance keeps its own flags. Only a new one takes quality.
        val texture = getTexture() ?: MpTexture(renderer.getTextureManager(), quality)
        setTexture(texture)
        texture.filterMode = filterMode
        texture.premultiplied = isPremultiplied
        if (minHeight != -1) texture.minHeight = minHeight
        // The task stays unfinished until done() runs on the renderer's thread.
        setWaiting(true)
        renderer.getThread().post {
            // Cancelled meanwhile: nothing to upload.
            if (!isFinished) {
                texture.uploadBitmap(bitmap)
                texture.createGlTexture()
                texture.isEnabled = true
                done()
            }
        }
    }
}
