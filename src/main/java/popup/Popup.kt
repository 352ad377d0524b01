/*
 * Shows a text label centred on a point of parent, then disposes it when a one-shot timer fires.
 * The setters only take effect if called before show(), which reads each of them once.
 */
package popup

import app.controls.ControlSkin
import app.font.TextField
import app.font.TextFieldFactory
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import timer.Timer

/**
 * A text that shows centred on a point of parent, in the skin's text style, for a while (1 s
 * unless set), then removes itself.
 */
class Popup(skin: ControlSkin, private val parent: DisplayObjectContainer) {
    private val label = TextFieldFactory.create(skin.textStyle())
    private var centerX = 0f
    private var centerY = 0f
    private var duration = 1000L
    private var textScale = 1f

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setCenterY(value: Float) {
        centerY = value
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setTextScale(value: Float) {
        textScale = value
    }

    fun getLabel(): TextField = label

    fun show() {
        label.isInteractive = false
        label.multColor = 0xffffff
        label.scale = textScale
        // The pivot is half the label's measured size, so x and y below put the label's centre at
        // centerX, centerY; set the text before show().
        label.pivotX = label.getWidth() / 2
        label.pivotY = label.getHeight() / 2
        label.x = centerX
        label.y = centerY
        parent.addChild(label)
        val timer = Timer(duration, 1)
        // A label already disposed elsewhere is not disposed a second time.
        timer.onTick.add(EventListener<Timer> { if (!label.isDisposed) label.dispose() })
        timer.start()
    }
}
