package app

import android.app.Application
import rs.core.file.FileSystem
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import y7.Clock
import yo.lib.mp.model.YoModel

/**
 * The app: made by Android before any Activity, on the main thread, whose ThreadController it
 * registers as the main one.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first, so instance() works from here on. Before this runs, reading the lateinit
        // throws.
        instance = this
        // Made on the main thread, so this controller is bound to it.
        Clock.mainThreadController = ThreadController("main")
        FileSystem.instance.setCacheRoot(cacheDir.path)
        YoModel.create()
    }

    /**
     * The UI atlas of the current thread's stage; called on the GL thread.
     */
    fun uiAtlas(): UiAtlas = Stage.current().uiAtlas

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun instance(): App = instance
    }
}
