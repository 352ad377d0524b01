package app.sky

import app.geometry.ActorComponent
import backdrop.CloudBackdrop
import rs.lib.mp.pixi.DisplayObject
import app.landscape.LandscapeStage
import app.thunder.LandscapeContextDelta

class ClassicSkyActor(name: String = "sky", options: String? = null) : ActorComponent(name, options) {

    private var classicSky: ClassicSky? = null

    /**
     * This builds the sky on first use and keeps it paused until play is set.
     */
    override fun doInit() {
        super.doInit()
        this.getSky().setPlay(false)
    }

    /**
     * The sky's model follows the landscape context through the part tree (BaseSky turns its
     * own following off).
     */
    override fun doApplyDelta(delta: LandscapeContextDelta) {
        this.getSky().getSkyModel().update(delta)
    }

    /**
     * The sky spans the view's landscape (art px), the sun's horizon at its bottom; it ends at the
     * horizon level that the view's manifest gives (none when negative), else at the landscape's bottom.
     */
    override fun onLayout() {
        val view = this.getLandscapeView()
        val level = view.info.manifest.horizonLevel.takeIf { it >= 0 }?.toFloat()
        this.getSky().getSkyModel().setViewport(0f, 0f, view.landscapeWidth.toFloat(), level ?: view.landscapeHeight.toFloat(), 1f, level ?: Float.NaN)
    }

    override fun doDestroy() {
        // The check avoids building a sky through getSky() just to dispose it.
        if (this.classicSky != null) this.getSky().dispose()
        super.doDestroy()
    }

    override fun doPlayChange(value: Boolean) {
        this.getSky().setPlay(value)
    }

    override fun doReady() {
    }

    /**
     * Debug commands. Returning true marks the message as handled; unknown messages return false.
     */
    override fun doCommand(message: String): Boolean {
        if (message == "amelie") {
            val backLayer = this.getSky().cloudLayer.backLayer
            if (backLayer is CloudBackdrop) {
                val cloudBatcher = backLayer.getBatcher()
                cloudBatcher?.shuffle()
            }
            return true
        }
        if (message == "debugSpawnPlane") {
            this.getSky().glowLayer.spawnPlane()
            return true
        }
        return false
    }


    /**
     * The sky is created lazily once and reused; textures come from the shared LandscapeStage.
     */
    fun getSky(): ClassicSky {
        if (this.classicSky == null) {
            this.classicSky = ClassicSky(
                this.getLandscapeView(),
                LandscapeStage.current().textures.skyAtlasTask,
                LandscapeStage.current().textures.overcastTextureTask
            )
        }
        return this.classicSky!!
    }

    override fun doStart() {
        this.getSky().setPlay(this.isPlay())
        // Layout runs only once a layout width is known (not NaN).
        if (!java.lang.Float.isNaN(this.getLayoutWidth())) {
            relayout()
        }
    }
    override fun doCreateContent(): DisplayObject {
        return getSky()
    }



}
