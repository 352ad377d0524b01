/*
 * Loads a texture atlas as a composite task: doInit builds an inner CompositeTask that runs a
 * bitmap texture load and a flatbuffer atlas-structure load side by side, either from a path (with
 * an optional density folder) or from two given locators. When that inner task finishes without
 * error or cancellation, the finish listener adds a GlTask and pushes atlas construction onto the
 * renderer thread, which joins the loaded texture with the structure and completes the GlTask.
 * loadAtlas offers a direct route that builds the atlas on the calling thread from subtasks that
 * already succeeded. doDispose cancels unfinished subtasks and disposes the texture, and the atlas
 * on success.
 */
package rs.lib.mp.pixi

import debug.DebugFlags
import loading.LoadTarget
import resource.PathLocator
import resource.ResourceLocator
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.GlTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbAtlasLoadTask
import rs.lib.mp.fb.FbAtlasLoader
import rs.lib.mp.fb.MpFbTextureAtlas

open class TextureAtlasLoadTask : CompositeTask {
    private lateinit var renderer: Renderer
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null
    private var path: String? = null
    private var pngPath: String? = null
    private lateinit var mainTask: CompositeTask
    private lateinit var binLoadTask: FbAtlasLoadTask
    private var premultiplied = false

    /**
     * Index into Density.names; -1 leaves the path unchanged, and the value is also copied into
     * the texture priority.
     */
    @JvmField
    var prefixIndex = -1

    private lateinit var textureTask: MpBitmapTextureLoadTask

    @JvmField
    var density = 1f

    var minHeight = -1

    private var atlas: TextureAtlas? = null

    private var targetTexture: MpTexture? = null
    private var loadTarget: LoadTarget? = null

    @JvmField
    var wrapMode = -1

    /**
     * Path-based setup; doInit derives both "<path>.png" and "<path>.bin" from the stored path.
     */
    constructor(renderer: Renderer, path: String, filterMode: Int) {
        this.renderer = renderer
        this.setName("TextureAtlasLoadTask, path=$path")
        this.filterMode = filterMode
        setPath(path)
    }

    /**
     * Locator-based setup; the task name is set later in doInit from the png locator.
     */
    constructor(
        renderer: Renderer,
        pngResourceLocator: ResourceLocator,
        binResourceLocator: ResourceLocator,
        filterMode: Int
    ) {
        this.renderer = renderer
        pngLocator = pngResourceLocator
        binLocator = binResourceLocator
        this.filterMode = filterMode
    }

    /**
     * Attached to mainTask in doInit; a cancelled or failed mainTask returns before any GlTask is
     * added, so no atlas is built.
     */
    private val finishListener = object : Task.OnFinishListener {

        override fun onFinish(event: TaskEvent) {
            val task: CompositeTask = mainTask
            if (task.isCancelled) {
                return
            }
            if (task.getError() != null) {
                p("TextureAtlasLoadTask error=${task.getError()}, path=${getPath()}")
                return
            }
            val glTask = GlTask()
            glTask.setName("TextureAtlasLoadTask, glTask")
            add(glTask)
            renderer.getThread().push { buildAtlasOnRender(glTask) }
        }

    }

    /**
     * Overridable hook so subclasses can return their own TextureAtlas type.
     */
    protected open fun createTextureAtlas(texture: MpTexture, structure: MpFbTextureAtlas, yOffset: Int): TextureAtlas {
        val result = TextureAtlas(texture, structure, yOffset)
        return result
    }

    /**
     * Needs textureTask, which doInit assigns only when it creates a png load task.
     */
    private fun buildAtlas(structure: MpFbTextureAtlas): TextureAtlas {
        val texture = textureTask.getTexture()
        texture.priority = prefixIndex
        texture.density = density
        texture.name = path
        // Falls back to row offset 0 when no load target was given.
        val result = createTextureAtlas(texture, structure, loadTarget?.rowOffset() ?: 0)
        return result
    }

    /**
     * Runs later on the renderer thread, so the task may have been cancelled or disposed
     * meanwhile; in those cases the GlTask is never marked done.
     */
    private fun buildAtlasOnRender(glTask: GlTask) {
        if (isCancelled) {
            return
        }
        if (isDisposed) {
            return
        }
        val structure: MpFbTextureAtlas = binLoadTask.getResult() as MpFbTextureAtlas
        atlas = buildAtlas(structure)
        glTask.done()
    }

    fun getAtlas(): TextureAtlas? {
        return atlas
    }

    /**
     * Throws IllegalStateException until an atlas has been built.
     */
    fun requireAtlas(): TextureAtlas {
        return checkNotNull(atlas)
    }

    fun setPath(path: String) {
        this.path = path
        setName("TextureAtlasLoadTask, path=$path")
    }

    fun setPremultiplied(value: Boolean) {
        premultiplied = value
    }

    /**
     * The atlas is disposed only after success, but the texture is disposed in every case.
     */
    override fun doDispose() {
        if (isSuccess) {
            getAtlas()?.dispose()
        }
        val textureTask: MpBitmapTextureLoadTask = textureTask
        if (!textureTask.isFinished) {
            textureTask.cancel()
        }
        textureTask.getTexture().dispose()
        val binLoadTask: Task = binLoadTask
        if (!binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            p("TextureAtlasLoadTask.doFinish(), path=$path, name=${getName()}")
        }
    }

    /**
     * With neither a path nor a png locator, no subtasks are created; a lost GL context cancels
     * the task instead.
     */
    override fun doInit() {
        pngPath = null
        var path = path
        val pngResourceLocator = pngLocator
        if (path == null && pngResourceLocator == null) {
            return
        }
        if (renderer.isContextLost) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        val mainTask = mainTask
        mainTask.setName("TextureAtlasLoadTask.mainTask")
        // Only the first slash splits the path: "a/b/c" with prefixIndex 1 becomes "a/" +
        // Density.names[1] + "/b/c", and "c" becomes Density.names[1] + "/c".
        if (prefixIndex != -1 && path != null) {
            // Insert the density folder name right before the file name
            var preName: String? = null
            val index = checkNotNull(path).indexOf("/")
            if (index != -1) {
                preName = path.substring(0, index)
                path = path.substring(index + 1)
            }
            path = Density.names[prefixIndex] + "/" + path
            if (preName != null) {
                path = preName + "/" + path
            }
        }
        if (path != null) {
            // extension starts as "png" and is not reassigned in this class.
            if ("png" == extension) {
                pngPath = path + ".png"
            }
            if (pngPath != null) {
                val task = BitmapTextureLoadTaskFactory.createFromLocator(renderer, PathLocator(pngPath!!))
                task.setFilterMode(this.filterMode)
                task.wrapMode = this.wrapMode
                task.setTexture(this.targetTexture)
                task.setTarget(this.loadTarget)
                task.setMinHeight(this.minHeight)
                this.textureTask = task
                mainTask.add(task)
            }

            // The structure file sits beside the png, sharing the same density-adjusted base path.
            val binPath = path + ".bin"
            val task = FbAtlasLoader.load(PathLocator(binPath), "FbTextureAtlas")
            mainTask.add(task)
            this.binLoadTask = task

        } else if (pngResourceLocator != null) {
            setName("TextureAtlasLoadTask, pngResourceId=${pngResourceLocator}")
            val textureLoadTask = BitmapTextureLoadTaskFactory.createFromLocator(renderer, pngResourceLocator)
            textureLoadTask.setFilterMode(this.filterMode)
            textureLoadTask.wrapMode = this.wrapMode
            textureLoadTask.setTexture(this.targetTexture)
            textureLoadTask.setTarget(this.loadTarget)
            textureLoadTask.setMinHeight(this.minHeight)
            // Premultiplied is only forwarded in this locator branch.
            textureLoadTask.setPremultiplied(premultiplied)
            textureTask = textureLoadTask
            mainTask.add(textureLoadTask)

            // Throws if the png locator was set without a bin locator.
            val binLocator = checkNotNull(this.binLocator)
            val task = FbAtlasLoader.load(binLocator, "FbTextureAtlas")
            mainTask.add(task)
            binLoadTask = task
        }
        // The listener is set before mainTask is added so its finish is always observed.
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    private var extension = "png"

    fun loadAtlas(callback: LoadCallback) {
        deliverAtlas(callback)
    }

    /**
     * Reuses the stored atlas on success; otherwise it builds one directly once both subtasks have
     * succeeded, and reports null if either has not.
     */
    private fun deliverAtlas(callback: LoadCallback) {
        if (isSuccess) {
            callback.onLoaded(this.atlas)
            return
        }
        if (!binLoadTask.isSuccess) {
            callback.onLoaded(null)
            return
        }
        if (!textureTask.isSuccess) {
            callback.onLoaded(null)
            return
        }
        val structure: MpFbTextureAtlas = binLoadTask.getResult() as MpFbTextureAtlas
        this.atlas = buildAtlas(structure)
        // Detaches the finished structure load from this composite after its result is taken.
        remove(binLoadTask)
        callback.onLoaded(this.atlas)
    }

    interface LoadCallback {
        fun onLoaded(atlas: TextureAtlas?)
    }

    /**
     * Default 1, overwritten by both constructors.
     */
    private var filterMode: Int = 1

    fun getPath(): String? {
        return this.path
    }

    companion object

}
