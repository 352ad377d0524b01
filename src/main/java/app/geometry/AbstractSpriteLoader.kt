/*
 * Loads a sprite tree from disk through a load task, builds a display object from it through a
 * subclass hook, and attaches it to the component's container while isLoadNeeded() holds. Each
 * onUpdate calls refreshLoad, which compares the wanted state with `started` and either unloads
 * the sprite or starts the task. The task's finish callback, or a task that has already finished,
 * leads to loadSprite. Subclasses supply the need test, the sprite factory and the loaded/unloaded
 * hooks.
 */
package app.geometry

import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask

abstract class AbstractSpriteLoader : ActorComponent {
    private val filePath: String
    /**
     * The load-needed state refreshLoad last acted on; onDispose unloads only when it is true.
     */
    private var started = false
    protected var loadedSprite: DisplayObjectContainer? = null
    var spriteScale: Float = 1f

    constructor(filePath: String, moduleName: String?, name: String?) : super(moduleName, name) {
        this.filePath = filePath
        setLoadTaskEnabled(true)
    }

    /**
     * Loads only if the task was not cancelled and did not fail, the component is still attached,
     * and loading is still wanted, because any of these can change while the disk load runs.
     */
    private val onLoadFinishListener =
        Task.Callback { event ->
            if (event.getTask().isCancelled) return@Callback
            if (event.getTask().error != null) return@Callback
            if (!isAttached) return@Callback
            if (!isLoadNeeded()) return@Callback
            loadSprite()
        }

    private fun loadSprite() {
        // Preconditions: no sprite is attached yet and loading is still wanted; either failing
        // throws.
        if (loadedSprite != null) throw IllegalArgumentException("Failed requirement.")
        if (!isLoadNeeded()) throw IllegalArgumentException("Failed requirement.")
        val spriteTree = requireSpriteTree()
        val sprite = createSprite(spriteTree)
        loadedSprite = sprite
        getContainer().addChild(sprite)
        onSpriteLoaded()
    }

    private fun unloadSprite() {
        val loadedSprite = loadedSprite ?: return
        // The hook runs before removal, so the subclass still sees the sprite in the display tree.
        onSpriteUnloaded()

        // Throws IllegalStateException if something else already detached the sprite.
        val parent = checkNotNull(loadedSprite.parent)
        parent.removeChild(loadedSprite)
        this.loadedSprite = null
    }

    private fun startLoadTask() {
        val loadTask = requireLoadTask()
        // Not started: start it and let the finish callback load. Running: wait for that callback.
        // Failed: do nothing. Finished successfully: the callback has already run, so load here.
        if (!loadTask.isStarted) {
            loadTask.start()
        } else if (loadTask.isRunning) {
            return
        } else if (loadTask.error != null) {
            return
        } else {
            loadSprite()
        }
    }

    private fun requireSpriteTree(): SpriteTree {
        return getSpriteTree() ?: throw IllegalStateException("Required value was null.")
    }

    override fun createLoadTask(): Task {
        return SpriteTreeDiskLoadTask(getRenderer(), filePath, 4).apply { onFinishCallback = onLoadFinishListener }
    }

    protected abstract fun isLoadNeeded(): Boolean

    protected abstract fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer

    protected abstract fun onSpriteLoaded()

    protected abstract fun onSpriteUnloaded()

    override fun onDispose() {
        if (started) {
            started = false
            unloadSprite()
        }
    }

    protected fun getSpriteTree(): SpriteTree? {
        // The cast throws ClassCastException if the load task is not a SpriteTreeTask.
        return (getLoadTask() as SpriteTreeTask).spriteTree
    }

    protected fun refreshLoad() {
        val loadNeeded = isLoadNeeded()
        // Acts only on a change. For example, with started false and isLoadNeeded() true, started
        // becomes true and the task starts; the next update with the same answer returns here.
        if (started == loadNeeded) return
        started = loadNeeded
        if (!loadNeeded) {
            unloadSprite()
        } else {
            startLoadTask()
        }
    }

    override fun onUpdate() {
        refreshLoad()
    }


}
