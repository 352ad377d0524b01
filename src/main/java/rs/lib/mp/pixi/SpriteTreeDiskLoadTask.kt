/*
 * Runs two subtasks, a texture load of "<path>.png" and a descriptor load of "<path>.bin". These
 * are added in doInit and joined in doFinish. Once both succeed, the loaded texture is named after
 * the path and wrapped with the descriptor tree in a SpriteTree.
 */
package rs.lib.mp.pixi

import fb.FbDob
import fb.FbDobTask
import fb.FbLoader
import resource.PathLocator
import rs.core.task.TaskEvent

/**
 * This class loads xxx.png texture and binary descriptor xxx.bin
 * from the disk and builds a sprite tree (SpriteTree).
 */
class SpriteTreeDiskLoadTask(renderer: Renderer, private val path: String, private val textureFlags: Int)
    : SpriteTreeTask(renderer) {

    private var textureTask: MpBitmapTextureLoadTask? = null
    /**
     * Assigned only in doInit. doFinish reads it only after a started, successful run.
     */
    private lateinit var dobTreeTask: FbDobTask
    private var loadedDob: FbDob? = null

    init {
        setName("SpriteTreeDiskLoadTask(), path=" + path)
    }

    /**
     * Does nothing if the task never started. On failure, any texture that was loaded is disposed
     * and no tree is built.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (!isStarted()) return
        if (!isSuccess()) {
            textureTask?.getTexture()?.dispose()
            return
        }
        loadedDob = dobTreeTask.getResult() as FbDob
        val tt = textureTask ?: error("Required value was null.")
        val texture = tt.getTexture()
        texture.name = path
        val ld = loadedDob ?: error("Required value was null.")
        spriteTree = SpriteTree(texture, ld)
    }

    /**
     * When the renderer is already disposed, the task cancels and adds no subtasks.
     */
    override fun doInit() {
        if (renderer.isDisposed) {
            cancel()
            return
        }
        textureTask = BitmapTextureLoadTaskFactory.createFromLocator(renderer, PathLocator("$path.png"))
        textureTask?.setQuality(textureFlags)
        textureTask?.setCancelled(ownsTexture)
        add(textureTask ?: error("Required value was null."))
        dobTreeTask = FbLoader.load(PathLocator("$path.bin"), "FbDisplayObject")
        add(dobTreeTask)
    }

    override fun toString() = super.toString() + ", path=" + path
}
