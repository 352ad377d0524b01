package ui.header

import app.controls.AlphaSkin
import app.controls.SkinnedButton
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.Stage
import time.DayTimeState

/**
 * The LIVE button under the header: a tap takes the displayed moment back to live. Its indicator,
 * a dot at the button's left, lights up (blinks) to point at it.
 */
class LivePanel(private val moment: DayTimeState) : DisplayObjectContainer() {
    private val liveButton = SkinnedButton()
    private val liveIndicator = LiveIndicator()

    init {
        name = "live-panel"
        liveButton.name = "live"
        liveButton.init()
        liveButton.setLabelText("LIVE")
        // goLive() does nothing when the moment is already live.
        liveButton.onClickSignal.add { _: SkinnedButton -> moment.goLive() }
        addChild(liveButton)
        addChild(liveIndicator)
    }

    fun getLiveButton(): SkinnedButton = liveButton

    fun getLiveIndicator(): LiveIndicator = liveIndicator

    /**
     * Sizes the button and puts the dot at its left, centred.
     */
    fun layout() {
        val dp = Stage.current().colorScheme.getScale()
        // Validated first so the button's height is final before the dot is centred on it.
        liveButton.validate()
        // The 8 dp dot sits at x 0, leaving 4 dp before the button.
        liveButton.x = 12f * dp
        // For example, a 40 px button with an 8 px dot at scale 1 gives y = 16.
        liveIndicator.y = (liveButton.height - 8f * dp) / 2
        liveIndicator.getSkin().setSize(8f * dp, 8f * dp)
        liveIndicator.getSkin().update()
    }

    class LiveIndicator : DisplayObjectContainer() {
        private val skin = AlphaSkin(DisplayTile().also { it.color = 0xff3030 }).also {
            it.setShadowAlpha(0.6f)
            addChild(it)
        }

        fun getSkin(): AlphaSkin = skin
    }
}
