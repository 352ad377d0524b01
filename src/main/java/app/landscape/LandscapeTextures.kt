/*
 * Holds the load tasks for the landscape's shared textures and sprite trees. The first read of
 * repo builds one CompositeTask containing ten loaders and assigns each lateinit property as it
 * goes. Reading any of those properties, or spriteTree, before repo has been read throws
 * UninitializedPropertyAccessException. buildTaskRepo only creates and adds the tasks, and
 * starting repo is left to its user. disposeTextures releases everything only after repo has
 * succeeded.
 */
package app.landscape

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureTask

class LandscapeTextures constructor(renderer: Renderer) {
    /**
     * Assigned in the init block; buildTaskRepo reads it only when repo is first accessed.
     */
    private val renderer: Renderer
    /**
     * Passes this instance, so building the repo also fills in the lateinit task properties below.
     */
    private val repoLazy = lazy<CompositeTask> { buildTaskRepo(this) }
    val repo by repoLazy
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureTask
    lateinit var starTextureTask: TextureTask
    lateinit var waveTextureTask: TextureTask
    lateinit var rainTextureTask: TextureTask
    lateinit var snowTextureTask: TextureTask
    lateinit var landscapeShareTask: SpriteTreeTask
    lateinit var rainbowTextureTask: TextureTask
    lateinit var aircraftsTask: SpriteTreeTask
    lateinit var egg: SpriteTreeTask

    /**
     * The landscape share sprite tree (e.g. puffs), once loaded.
     */
    val spriteTree: rs.lib.mp.pixi.SpriteTree?
        get() = landscapeShareTask.spriteTree

    /**
     * Each loader is added to the composite and also stored in its matching property, so callers
     * can read a single texture without searching the repo.
     */
    private fun buildTaskRepo(textures: LandscapeTextures): CompositeTask {
        return CompositeTask().apply {
            name = "YCoreTextureRepo"
            // Shared by the sky atlas and by most bitmap paths; the wave bitmap and the sprite
            // trees come from landscape/share instead.
            val skyDirPath = "landscape/sky"
            val skyAtlasTask =
                TextureAtlasLoadTask(textures.renderer, "$skyDirPath/sky", 4)
            add(skyAtlasTask)
            textures.skyAtlasTask = skyAtlasTask
            val landscapeShareTask = SpriteTreeDiskLoadTask(
                textures.renderer,
                "landscape/share/landscape_share",
                4
            )
            add(landscapeShareTask)
            textures.landscapeShareTask = landscapeShareTask
            val aircraftsTask =
                SpriteTreeDiskLoadTask(
                    textures.renderer,
                    "landscape/share/aircrafts",
                    4
                )
            add(aircraftsTask)
            textures.aircraftsTask = aircraftsTask
            val eggTask = SpriteTreeDiskLoadTask(textures.renderer, "landscape/share/egg", 4)
            add(eggTask)
            textures.egg = eggTask
            val factory = BitmapTextureLoadTaskFactory
            val overcastLoadTask =
                factory.createFromPath(textures.renderer, "${skyDirPath}/oc1.png")
            // Each bitmap task is given its own quality value before it is added.
            overcastLoadTask.quality = 34
            add(overcastLoadTask)
            textures.overcastTextureTask = overcastLoadTask
            val starLoadTask =
                factory.createFromPath(textures.renderer, "${skyDirPath}/star.png")
            starLoadTask.quality = 2
            add(starLoadTask)
            textures.starTextureTask = starLoadTask
            val waveLoadTask = factory.createFromPath(
                textures.renderer,
                "landscape/share/wave.png"
            )
            waveLoadTask.quality = 4
            add(waveLoadTask)
            textures.waveTextureTask = waveLoadTask
            val rainTextureTask =
                factory.createFromPath(textures.renderer, "${skyDirPath}/rain.png")
            rainTextureTask.quality = 2
            add(rainTextureTask)
            textures.rainTextureTask = rainTextureTask
            val snowTextureTask =
                factory.createFromPath(textures.renderer, "${skyDirPath}/snow.png")
            snowTextureTask.quality = 2
            add(snowTextureTask)
            textures.snowTextureTask = snowTextureTask
            val rainbowTextureTask = factory.createFromPath(
                textures.renderer,
                "${skyDirPath}/rainbow_gradient.png"
            )
            rainbowTextureTask.quality = 4
            add(rainbowTextureTask)
            textures.rainbowTextureTask = rainbowTextureTask
        }
    }

    fun disposeTextures() {
        // If repo has not succeeded (still loading, failed or cancelled), nothing is disposed,
        // repo included. Calling this also builds repo if it was never read.
        if (!this.repo.isSuccess) return
        this.skyAtlasTask.dispose()
        // For each bitmap task, the texture is disposed before the task. The atlas and sprite tree
        // tasks are disposed only through their tasks.
        this.overcastTextureTask.requireTexture().dispose()
        this.overcastTextureTask.dispose()
        this.starTextureTask.requireTexture().dispose()
        this.starTextureTask.dispose()
        this.waveTextureTask.requireTexture().dispose()
        this.waveTextureTask.dispose()
        this.rainTextureTask.requireTexture().dispose()
        this.rainTextureTask.dispose()
        this.snowTextureTask.requireTexture().dispose()
        this.snowTextureTask.dispose()
        this.landscapeShareTask.dispose()
        this.aircraftsTask.dispose()
        this.egg.dispose()
        this.rainbowTextureTask.requireTexture().dispose()
        this.rainbowTextureTask.dispose()
        // Disposed last, after every child loader has been released.
        this.repo.dispose()
    }

    init {
        this.renderer = renderer
    }
}
