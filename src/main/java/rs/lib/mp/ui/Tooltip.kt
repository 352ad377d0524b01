package rs.lib.mp.ui

import app.text.PixiTextField
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage

/**
 * A speech bubble with a text, placed beside its target bounds (stage coordinates): below the
 * target, or above it when it would leave the stage. Normal shows the whole text, wrapped to the
 * max width; compact shows one line. A tap on the bubble ends it: state becomes STATE_DONE and
 * stateEvent fires.
 */
class Tooltip : DisplayObjectContainer() {
    var state = STATE_NEW
        private set
    val stateEvent = Signal<Any?>()
    private val background = DisplayTile()
    /**
     * The font style comes from the current stage's skin; without a skin, construction fails here.
     */
    private val label = PixiTextField(Stage.current().colorScheme.getSkin()!!.smallFontStyle)
    private val target = Rectangle()
    private var maxWidth = 300f

    init {
        name = "tooltip"
        background.color = 0x202020
        background.alpha = 0.9f
        addChild(background)
        addChild(label)
        isVisible = false
        isInteractive = true
        getOnMotion().add { e: Any? ->
            val event = e as RsEvent
            // Every motion on the bubble is consumed, so it never reaches what lies beneath.
            event.consumed = true
            // Only a release while shown ends it, so stateEvent fires for done once per show.
            if (event.isRelease && state == STATE_SHOWN) setState(STATE_DONE)
        }
    }

    fun getText(): String = label.text

    fun setText(text: String) {
        label.text = text
        layout()
    }

    fun setMaxWidth(value: Float) {
        maxWidth = value
        layout()
    }

    fun setTargetBounds(bounds: Rectangle) {
        target.set(bounds)
        layout()
    }

    fun showNormal() = show(-1)

    fun showCompact() = show(1)

    private fun show(maxLines: Int) {
        // -1 lifts the line limit; 1 keeps a single line.
        label.maxLines = maxLines
        isVisible = true
        setState(STATE_SHOWN)
        layout()
    }

    private fun setState(value: Int) {
        state = value
        // Dispatches the tooltip itself, not the new state.
        stateEvent.dispatch(this)
    }

    private fun layout() {
        val pad = 8f * Stage.current().colorScheme.getScale()
        // Leaves room for the padding on both sides: at scale 1 and max width 300, the text wraps
        // at 284.
        label.wrapWidth = maxWidth - 2 * pad
        val w = label.width + 2 * pad
        val h = label.height + 2 * pad
        background.setSize(w, h)
        label.x = pad
        label.y = pad
        // Off the stage only the size is set; the position waits for a layout with a stage.
        val stage = stage ?: return
        // Centred on the target and kept within the stage width; a bubble wider than the stage
        // sits at x 0.
        x = (target.x + target.width / 2 - w / 2).coerceIn(0f, maxOf(0f, stage.viewWidth - w))
        // Below the target if it fits, else above it, with no check against the stage top.
        y = if (target.y + target.height + h <= stage.viewHeight) target.y + target.height else target.y - h
    }

    companion object {
        const val STATE_NEW = 0
        const val STATE_SHOWN = 1
        const val STATE_DONE = 2
    }
}
