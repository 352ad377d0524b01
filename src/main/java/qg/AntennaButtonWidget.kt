/*
 * A button that shows the weather station name, or else a provider description, beside an antenna
 * icon, and that opens the weather link's URL when tapped. The button is built lazily on first
 * access and needs the stage to be a LandscapeStage. onShow sets the font and attaches the click
 * listener, and onHide detaches it. update recomputes the label, the icon and whether the button
 * reacts to input.
 */
package qg

import d8.LayoutSettings
import app.controls.SkinnedButton
import device.DeviceInfo
import jc.WeatherText
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RegionImage
import y7.Clock
import app.landscape.LandscapeStage

class AntennaButtonWidget: InfoWidget() {
    private var antennaSprite: RegionImage? = null

    /**
     * Sizes scale with the stage density: at density 2 the content is 100 tall, the label gap 8
     * and the padding 2.
     */
    private val button: SkinnedButton by lazy {
        val stage = info().requireStage() as LandscapeStage
        val scale = stage.colorScheme.density()
        var b = SkinnedButton()
        b.name = "RsButtonTransparent"
        b.init()
        b.setClickable(true)
        b.setContentAlign(0)
        b.setAlphaKey("alpha")
        b.setColorKey("color")
        b.setLabelGap(4 * scale)
        b.setPadding(1 * scale)
        b.setMinY(0f)
        b.setMinX(0f)
        b.contentHeight = 50 * scale
        b
    }

    private val listener = object : EventListener<Any?> {
        // The URL is opened only when the widget is interactive and both the link and its url are
        // present. Otherwise the click is ignored.
        override fun onEvent(value: Any?) {
            if(!info().isInteractive()) return
            val link = info().model.weather.link
            if(link==null) return
            val s = link.url ?: return
            // The open call is posted to the main thread rather than run inside the click
            // callback.
            Clock.getMainThread().post { DeviceInfo.openUrl(s) }
        }

    }

    override fun onShow() {
        button.fontStyle = info().secondaryFontStyle()
        // Registration is paired with the removal in onHide.
        button.onClickSignal.add(listener)
    }

    override fun onHide() {
        button.onClickSignal.remove(listener)
    }


    override fun getView(): DisplayObject {
        return button
    }

    override fun update() {
        val model = info().model
        val weather = model.weather
        val provider = weather.providerId
        // The location info must be present; the !! throws if it is null.
        val locationInfo = model.location.info!!
        val station = locationInfo.station
        val link = weather.link
        val url = link?.url
        // With no URL there is nothing to open, so the button stops reacting to input.
        button.isInteractive = url!=null
        // A station name is used only while the weather is not stale. Otherwise the provider
        // description is used, and with neither the label falls back to the translated "Unknown".
        val name: String? = if (station != null && !weather.isStale()) {
            station.name
        } else if (provider != null) {
            WeatherText.describe(provider)
        } else {
            null
        }
        val label = name ?: LayoutSettings.translate("Unknown")
        button.ensureLabel().text = label
        val sprite = antenna
        button.setContent(sprite)
        button.validate()

    }

    /**
     * Caches the atlas texture on first access, so later updates reuse the same image instead of
     * looking it up again.
     */
    private val antenna: RegionImage
        get() {
            antennaSprite?.let {
                return it
            }

            val stage = info().requireStage() as LandscapeStage
            val scene = stage.uiAtlas
            val tex = scene.requireNamedTexture("antenna")
            tex.mode = 2
            antennaSprite = tex;
            return tex;
        }

}
