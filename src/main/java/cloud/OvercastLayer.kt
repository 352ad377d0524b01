package cloud

import app.sky.BaseSky
import app.sky.SkyLayer
import rs.core.event.Event
import rs.lib.mp.pixi.MpTexture

/**
 * The overcast sky: a scrolling double cloud sheet over the whole sky, shown under full cloud
 * cover, coloured from the sky's top colour and playing while the layer is active.
 */
class OvercastLayer(sky: BaseSky, texture: MpTexture) : SkyLayer(sky) {
    val sheet = DoubleBitmapCloudSheet(texture)

    init {
        name = "OvercastLayer"
        // The cover gradient is set once, at construction.
        sheet.setCoverGradient(sheet.createCoverGradient())
        addChild(sheet)
    }

    override fun onSkyModelDelta(e: Event) {
        // Any sky model change reruns onValidate, which reads the cover and the colours again.
        invalidate()
    }

    override fun onActiveChanged(value: Boolean) {
        sheet.isPlay = value
    }

    override fun onValidate() {
        // Only full cover shows the sheet; any partial cover hides it.
        sheet.isVisible = skyModel.weather.clouds.cover.getValue() >= 1f
        val top = landscapeContext.topColor.value()
        // The background takes the top colour and the data takes the bottom colour.
        sheet.setBackgroundColor(top)
        sheet.setDataColor(landscapeContext.bottomColor.value())
        sheet.setSize(width.toInt(), height.toInt())
    }
}
