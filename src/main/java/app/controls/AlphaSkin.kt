package app.controls

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sizeable

/**
 * A button background: the skin image drawn in this object's color, at its alpha. Released, the
 * image is dimmed by the shadow alpha; pressed or selected it shows at full strength.
 */
class AlphaSkin(val skin: DisplayObject) : DisplayObjectContainer(), Sizeable, Pressable {
    private var skinWidth = 0f
    private var skinHeight = 0f
    private var shadowAlpha = 0f
    private var pressed = false
    private var selected = false
    private var highlighted = false
    /**
     * Null while not blinking. startBlinking checks it, so a second call does not start another
     * timer.
     */
    private var blinkTimer: timer.Timer? = null
    private var blinkOn = false

    /**
     * A hint alpha (full strength, as if pressed) is showing until applyAlpha() puts back the
     * normal one.
     */
    var isAlphaPending = false
        private set

    init {
        addChild(skin)
    }

    override fun getWidth(): Float = skinWidth

    override fun getHeight(): Float = skinHeight

    override fun setWidth(width: Float) {
        skinWidth = width
        update()
    }

    override fun setHeight(height: Float) {
        skinHeight = height
        update()
    }

    fun refreshAlpha() {
        isAlphaPending = true
        update()
    }

    fun applyAlpha() {
        isAlphaPending = false
        update()
    }

    fun startHighlight() {
        highlighted = true
        update()
    }

    fun stopHighlight() {
        highlighted = false
        update()
    }

    /**
     * Blinking, the image flips between full strength and its normal look twice a second.
     */
    fun startBlinking() {
        if (blinkTimer != null) return
        blinkTimer = timer.Timer(500L).also {
            // Every 500 ms blinkOn flips: half a second at full strength, then half a second at
            // the normal look.
            it.tick.add { _: timer.Timer ->
                blinkOn = !blinkOn
                update()
            }
            it.start()
        }
    }

    fun stopBlinking() {
        blinkTimer?.stop()
        blinkTimer = null
        // Reset so stopping never leaves the image stuck at full strength.
        blinkOn = false
        update()
    }

    fun setShadowAlpha(value: Float) {
        shadowAlpha = value
        update()
    }

    override fun setPressed(value: Boolean) {
        pressed = value
        update()
    }

    fun setSelected(value: Boolean) {
        selected = value
        update()
    }

    /**
     * Sizes the image to this skin and applies the pressed look.
     */
    fun update() {
        // Every state change comes here, so this is the one place the look is worked out.
        DisplayUtil.setSizeOf(skin, skinWidth, skinHeight)
        // With shadowAlpha 0.3, a released image shows at 0.7, and at 1 when any flag is set.
        // shadowAlpha starts at 0, so the image is full until it is set.
        skin.alpha = if (pressed || selected || highlighted || isAlphaPending || blinkOn) 1f else 1f - shadowAlpha
    }
}
