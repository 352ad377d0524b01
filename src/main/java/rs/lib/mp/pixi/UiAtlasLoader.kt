/*
 * Loads the UI texture atlas with premultiplied alpha and builds it as a UiAtlas. The density and
 * the minimum texture height come from the screen's dpi code. Callers read the result through
 * getUiAtlas.
 */
package rs.lib.mp.pixi

import atlas.AtlasStructure
import device.ScreenInfo
import resource.ResourceLocator
import rs.core.pCompact
import rs.core.task.TaskEvent

open class UiAtlasLoader(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) : TextureAtlasLoadTask(renderer, pngResourceLocator, binResourceLocator, 2) {
    var dpi: Int = defaultDpi

    init {
        this.density = 1.0f
        // When the screen reports dpi 5, density becomes the ratio of its scale to that of dpi 4.
        // This matches defaultDpi, which maps 5 down to 4.
        if (ScreenInfo.instance.getDpi() == 5) {
            this.density = Density.instance.getScale(5) / Density.instance.getScale(4)
        }
        setPremultiplied(true)
    }

    override fun createTextureAtlas(
        texture: MpTexture,
        structure: AtlasStructure,
        yOffset: Int
    ): TextureAtlas {
        pCompact("uiAtlasTexture=${texture.width}, ${texture.height}, ")
        return UiAtlas(texture, structure, yOffset)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        isSuccess()
    }


    override fun doInit() {
        Density.instance.getScale(this.dpi)
        // minHeight is 1024 for dpi codes up to 2 and 2048 above that.
        this.minHeight = 1024
        if (this.dpi > 2) {
            this.minHeight = 2048
        }
        val uiDensityName = Density.instance.getName(this.dpi)
        pCompact("dpi=${uiDensityName}, minHeight=${this.minHeight}, ")
        super.doInit()
    }

    fun getUiAtlas(): UiAtlas {
        return requireAtlas() as UiAtlas
    }


    companion object {
        val defaultDpi: Int
            get() {
                var dpi = ScreenInfo.instance.getDpi()
                if (dpi == 5) {
                    dpi = 4
                }
                return dpi
            }
    }
}
