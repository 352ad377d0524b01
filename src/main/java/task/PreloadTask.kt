package task

import resource.PathLocator
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlasLoader

/**
 * What a screen loads before it shows: the UI atlas, set on the stage once loaded so that fonts
 * and skins can use it, and whatever the screen adds in its preload hook.
 */
class PreloadTask(private val stage: Stage) : CompositeTask() {
    val uiAtlasLoader = UiAtlasLoader(stage.renderer, PathLocator("ui/ui_atlas.png"), PathLocator("ui/ui_atlas.bin"))

    init {
        name = "PreloadTask"
        // The atlas loader is the first child, so the screen's preload hook adds its work
        // alongside it.
        add(uiAtlasLoader)
    }

    /**
     * Only a successful preload sets the atlas. The skin is built after the atlas is set because
     * it reads it.
     */
    override fun doFinish(e: TaskEvent) {
        if (isSuccess) {
            stage.uiAtlas = uiAtlasLoader.getUiAtlas()
            stage.colorScheme.createSkin()
        }
    }
}
