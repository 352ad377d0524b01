/*
 * Builds the layered classic sky display and keeps its position, size, scale and visibility in
 * step with the shared sky model. The init block creates the horizon gradient, starfield, sun,
 * moon, glow, clouds, overcast, lightning and fog children in that order, with clouds and overcast
 * drawn from the two texture tasks. Model deltas arrive through onSkyModelDelta while the sky is
 * rendered, and onRenderedChanged catches up on size when the sky is shown again. onValidate
 * stretches every box child to the sky's bounds. Taps on the horizon view reach the starfield only
 * while the sky is on a stage.
 */
package app.sky

import app.geometry.LandscapeView
import app.geometry.Layer
import cloud.CloudLayer
import cloud.OvercastLayer
import fog.FogLayer
import rs.lib.mp.pixi.Point
import glow.GlowContainer
import glow.GlowLayer
import sky.celestial.SunBox
import sky.celestial.MoonBox
import lightening.LighteningBox
import rs.core.event.Event
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureTask
import stars.Starfield
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta

class ClassicSky(
    landscapeView: LandscapeView,
    private val atlasLoadTask: TextureAtlasLoadTask,
    private val overcastTextureLoadTask: TextureTask,
) :
BaseSky(landscapeView.getContext()) {

    private val horizonView: HorizonView
    private val starfield: Starfield
    private val sunBox: SunBox
    private val moonBox: MoonBox
    lateinit var cloudLayer: CloudLayer
    lateinit var glowLayer: GlowLayer
    private val overcastLayer: OvercastLayer
    lateinit var lighteningBox: LighteningBox
    private val fogLayer: FogLayer

    private val landscapeView = landscapeView

    /**
     * Both getters are read in the init block, so the atlas and the overcast texture must be
     * obtainable from their tasks when the sky is constructed.
     */
    val atlasTexture get() = this.atlasLoadTask.requireAtlas()

    val overcastTexture get() = this.overcastTextureLoadTask.requireTexture()

    init {
        this.name = "ClassicSky"
        this.horizonView = HorizonView(this.getSkyModel())
        this.addChild(this.horizonView)


        this.starfield = Starfield(this)
        this.addChild(this.starfield)

        this.sunBox = SunBox(this)
        this.addChild(this.sunBox)
        this.sunBox.isVisible = true

        this.moonBox = MoonBox(this)
        this.addChild(this.moonBox)
        this.moonBox.isVisible = true

        val glowContainer = GlowContainer(this).also { this.addChild(it) }
        this.glowLayer = GlowLayer(this)
        glowContainer.addChild(this.glowLayer)

        this.cloudLayer = CloudLayer(this, this.atlasTexture)
        this.addChild(this.cloudLayer)
        this.cloudLayer.isVisible = this.getSkyModel().isCloudsVisible()


        this.overcastLayer = OvercastLayer(this, this.overcastTexture)
        this.addChild(this.overcastLayer)

        this.lighteningBox = LighteningBox(this)
        this.addChild(this.lighteningBox)

        this.fogLayer = FogLayer(this)
        this.addChild(this.fogLayer)

        this.scale = this.getSkyModel().getScale()
        this.isVisible = landscapeView.isSkyVisible()
    }

    /**
     * Every motion event on the horizon is consumed, but only a release that was not canceled
     * counts as a tap for the starfield.
     */
    private fun onSkySheetMotion(h: RsMotionEvent) {
        h.consumed = true
        if (h.isUp() && !h.isCanceled()) {
            starfield.getController().onTap()
        }
    }


    override fun onSkyModelDelta(e: Event) {
        val deltas = e.data as SkyModelDelta
        // A delta with all set stands for a full refresh, so each branch below also runs for it.
        if (deltas.isPositionChanged() || deltas.all) {
            this.x = this.getSkyModel().getOffsetX()
            this.y = this.getSkyModel().getOffsetY()
        }
        if (deltas.sizeChanged || deltas.all) {
            // A sky width of -1 leaves the size alone; otherwise one pixel is added on each axis,
            // so an 800 by 400 sky becomes 801 by 401.
            if (this.getSkyModel().getSkyWidth() != -1f) {
                this.setSize(this.getSkyModel().getSkyWidth() + 1f, this.getSkyModel().getSkyHeight() + 1f)
            }
            this.scale = this.getSkyModel().getScale()
        }

        if (deltas.all) {
            this.cloudLayer.isVisible = this.getSkyModel().isCloudsVisible()
        }
        // Visibility follows the landscape view on every delta, not only on full refreshes.
        this.isVisible = this.landscapeView.isSkyVisible()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.horizonView.getOnMotion().subscribe(::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.horizonView.getOnMotion().unsubscribe(::onSkySheetMotion)
    }


    override fun onRenderedChanged(value: Boolean) {
        if (!value) return
        if (this.getSkyModel().getSkyWidth() != -1f) {
            this.setSize(this.getSkyModel().getSkyWidth(), this.getSkyModel().getSkyHeight())
            this.scale = this.getSkyModel().getScale()
        }
    }

    override fun onValidate() {
        this.layoutChildren()
    }

    class ClassicSkyOptions(private val sky: ClassicSky): Layer.Params(sky) {

        private val cloudNoise = Point()
        override fun getContentHeight(): Float {
            return sky.getSkyModel().getSkyHeight()
        }

    }
}
