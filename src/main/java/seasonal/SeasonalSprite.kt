/*
 * A UI control that shows one frame from subTextures, picked by index, with an optional overlay
 * image; both images fade by an alpha that SeasonFrames derives from the temperature.
 * updateFromWeather asks the current stage controller for a frame, shows it, and then sets
 * temperature, whose setter reapplies the alpha. showFrame reuses a single base image and a single
 * overlay image, creating each on first need and only swapping regions afterwards. A frame of −1
 * or the hidden index hides the control.
 */
package seasonal

import app.controls.UiControl
import app.landscape.LandscapeStage
import report.ErrorReporter
import weather.SeasonFrames
import weather.Weather
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Texture

class SeasonalSprite(private val subTextures: Array<Texture>) : UiControl() {
    /**
     * Setting zero still stores the value but also reports an IllegalStateException through
     * ErrorReporter.
     */
    var lastUpdate: Long = 0L
        set(value) {
            field = value
            if (value == 0L) {
                val error = IllegalStateException("value is 0")
                ErrorReporter.report(error)
            }
        }
    private var baseSprite: RegionImage? = null
    private var overlaySprite: RegionImage? = null
    /**
     * The equality guard skips repeated values, but NaN never equals NaN, so setting NaN again
     * still reapplies the alpha.
     */
    var temperature = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            applyAlpha()
        }
    @JvmField
    var frameIndex = -1

    private fun showFrame(state: Int) {
        // Returns early only when the same frame is already visible; a hidden control showing the
        // same index becomes visible again below.
        if (frameIndex == state && isVisible) return
        val visible = state != SeasonFrames.getHiddenIndex() && state != -1
        isVisible = visible
        // An equal frame gets here only to be shown again; its images are already set.
        if (!visible || frameIndex == state) return
        frameIndex = state
        var sprite = baseSprite
        if (sprite == null) {
            sprite = RegionImage(subTextures[state])
            sprite.mode = 2
            addChild(sprite)
            baseSprite = sprite
        } else {
            sprite.setRegion(subTextures[state])
        }
        // Resets the fade; in frames without an overlay the alpha stays 1 until temperature next
        // changes.
        sprite.alpha = 1f
        // Some frames get a second image on top, faded together with the base one
        if (SeasonFrames.isOverlaid(state) && state != SeasonFrames.getExcludedIndex()) {
            var overlay = overlaySprite
            if (overlay == null) {
                overlay = RegionImage(subTextures[SeasonFrames.getOverlayIndex()])
                overlay.mode = 2
                addChild(overlay)
                overlaySprite = overlay
            }
            val winterIndex: Int = SeasonFrames.getOverlayIndex()
            overlay.setRegion(subTextures[winterIndex])
            overlay.isVisible = true
            applyAlpha()
        } else {
            overlaySprite?.isVisible = false
        }
        // The control's size always follows the base image and ignores the overlay.
        applySize(sprite.getWidth(), sprite.getHeight(), false)
    }

    private fun applyAlpha() {
        val alpha = SeasonFrames.alphaFor(temperature)
        baseSprite?.alpha = alpha
        overlaySprite?.alpha = alpha
    }

    fun getFrameName(): String = SeasonFrames.getName(frameIndex)

    fun updateFromWeather(weather: Weather, isNightNow: Boolean) {
        val state = LandscapeStage.current().controller.selectFrame(weather, isNightNow)
        showFrame(state)
        // A temperature that is not provided becomes NaN, which is what alphaFor receives.
        temperature = weather.temperature.isProvided().let { if (it) weather.temperature.value else Float.NaN }
    }

    fun setFrameByName(value: String) {
        // indexForName also receives the current index, so the result can depend on the frame now
        // shown.
        showFrame(SeasonFrames.indexForName(frameIndex, value))
    }
}
