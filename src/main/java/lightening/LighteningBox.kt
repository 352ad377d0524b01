/*
 * Draws lightning flash images on a sky layer in response to the weather's thunder events. While
 * the layer is on stage it listens to thunder start, flash start, flash end and finish. The first
 * thunder start begins a single atlas load. Once that load has finished without error, each flash
 * start builds a LighteningHolder from an atlas region, files it under the bolt's uin and adds it
 * as a child. The matching flash end removes the holder and drops it from the map. onValidate then
 * sizes and places every tracked holder.
 */
package lightening

import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import app.sky.BaseSky
import app.sky.SkyLayer
import bolt.ThunderboltEvent
import util.NameNumbers

class LighteningBox(sky: BaseSky) : SkyLayer(sky) {
    private lateinit var atlas: TextureAtlas
    /**
     * Rotating texture index used when a bolt has no fixed texture; it cycles 0 to 6, which passes
     * 1 to 7 to NameNumbers.format.
     */
    private var flashIndex = 0
    /**
     * Null until loadTexture runs, so the handlers use it as the sign that a load was started; its
     * isRunning and error then tell whether the atlas is usable.
     */
    private var textureLoader: TextureAtlasLoadTask? = null
    /**
     * Taken from the most recently started flash and applied to every tracked holder in
     * onValidate.
     */
    private var scaleOffset = 0f

    /**
     * One entry per flash currently shown, keyed by the bolt's uin.
     */
    private val boltToLightening = HashMap<String, LighteningHolder>()

    private val onThunderStart: EventListener<ThunderboltEvent> = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            // Only the first thunder start triggers a load; loadTexture also returns an existing
            // task on repeat calls.
            if (textureLoader == null) {
                loadTexture()
            }
        }
    }

    private val onBoltFlashStart: EventListener<ThunderboltEvent> = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            if (textureLoader == null) return
            val bolt = event.getBolt()
            val loader = textureLoader ?: throw IllegalStateException("Required value was null.")
            // atlas is lateinit and assigned only in textureLoadListener, so flashes are skipped
            // while loading or after a failed load.
            if (loader.isRunning) return
            if (loader.error != null) return
            var textureIndex = bolt.getTextureIndex()
            // -1 means the bolt has no fixed texture, so the rotating index is used
            if (textureIndex == -1) {
                textureIndex = this@LighteningBox.flashIndex
            }
            // Region names are built from the 1-based index, so index 0 maps to format(1).
            val region: Texture = atlas.requireRegion("lightening_" + NameNumbers.format(textureIndex + 1))
            val lightening = RegionImage(region)
            // Advances after every flash, including bolts with their own texture index, and wraps
            // from 6 back to 0.
            this@LighteningBox.flashIndex = (this@LighteningBox.flashIndex + 1)
            if (this@LighteningBox.flashIndex == 7) {
                this@LighteningBox.flashIndex = 0
            }
            val holder = LighteningHolder(lightening)
            // A duplicate uin is only logged; the new holder replaces the old one in the map.
            if (boltToLightening[bolt.getUin()] != null) severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            boltToLightening[bolt.getUin()] = holder
            this@LighteningBox.addChild(holder)
            // Maps bolt.position onto the layer width and centers the image there, e.g. width 800,
            // position 0.5, image width 100 gives 800*1.5/2-50 = 550.
            holder.x = this@LighteningBox.width * (bolt.position + 1) / 2 - lightening.width / 2
            this@LighteningBox.scaleOffset = bolt.getScaleOffset()
            // Triggers onValidate so the new holder gets its scale and y.
            this@LighteningBox.invalidate()
        }
    }

    private val onBoltFlashEnd: EventListener<ThunderboltEvent> = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            if (textureLoader == null) return
            val bolt = event.getBolt()
            // Bolts without a holder, such as flashes skipped before the atlas loaded, are
            // ignored.
            val holder = boltToLightening[bolt.getUin()] ?: return
            if (holder.parent != null) {
                this@LighteningBox.removeChild(holder)
            } else {
                severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin())
            }
            boltToLightening.remove(bolt.getUin())
        }
    }

    private val onBoltFinish: EventListener<ThunderboltEvent> = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            val loader = textureLoader ?: return
        }
    }

    private val textureLoadListener: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val loader = textureLoader ?: throw IllegalStateException("Required value was null.")
            if (loader.error == null) {
                // On error atlas stays uninitialized, and since textureLoader is not reset, later
                // flashes keep being skipped.
                atlas = loader.requireAtlas()
            } else {
                severe("LighteningBox texture load error...\n" + loader.error)
            }
        }
    }

    /**
     * Returns an untracked holder that is not added to the layer; atlas must already be loaded
     * (see isAtlasLoaded), or the lateinit access throws.
     */
    fun createLightening(index: Int): LighteningHolder {
        // Unlike onBoltFlashStart, the index is formatted as given, without adding 1.
        val region: Texture = atlas.requireRegion("lightening_" + NameNumbers.format(index))
        val lightening = RegionImage(region)
        return LighteningHolder(lightening)
    }

    fun isAtlasLoaded(): Boolean {
        return this::atlas.isInitialized
    }

    fun loadTexture(): TextureAtlasLoadTask {
        val tmp = textureLoader
        if (tmp != null) return tmp
        // Needs the sky to be on a stage with a renderer, otherwise this throws.
        val renderer = sky.stage?.renderer ?: throw IllegalStateException("Required value was null.")
        val textureLoader: TextureAtlasLoadTask = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        this.textureLoader = textureLoader
        textureLoader.onFinishCallback = textureLoadListener
        textureLoader.start()
        return textureLoader
    }

    /**
     * Listeners added on attach are removed on detach. On attach, holders still in the map are
     * detached from this layer, but the map keeps them.
     */
    override fun doStageChange(attached: Boolean) {
        val thunder = skyModel.weather.thunder
        if (attached) {
            thunder.onThunderStart.add(onThunderStart)
            thunder.onFlashStart.add(onBoltFlashStart)
            thunder.onFlashEnd.add(onBoltFlashEnd)
            thunder.onFinish.add(onBoltFinish)
            for (uin in boltToLightening.keys) {
                val holder = boltToLightening[uin] ?: throw IllegalStateException("Required value was null.")
                if (holder.parent != null) this@LighteningBox.removeChild(holder)
            }
        } else {
            thunder.onThunderStart.remove(onThunderStart)
            thunder.onFlashStart.remove(onBoltFlashStart)
            thunder.onFlashEnd.remove(onBoltFlashEnd)
            thunder.onFinish.remove(onBoltFinish)
        }
    }

    override fun onValidate() {
        for (uin in this.boltToLightening.keys) {
            val holder = this.boltToLightening[uin] ?: throw IllegalStateException("Required value was null.")
            // Fits the body to 105% of the layer height plus the offset, e.g. height 400, body
            // height 200, offset 0.1 gives 420/200+0.1 = 2.2.
            val scale = (this.height + this.height * 0.05f) / holder.body.height + this.scaleOffset
            holder.scaleX = scale
            holder.scaleY = scale
            // Lifts the holder by 10% of the unscaled body height, e.g. -20 for a body 200 tall.
            holder.y = -1 * holder.body.height * 0.10f
        }
    }


}
