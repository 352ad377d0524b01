/*
 * Horizontal slider made of a filled line up to the thumb, a faded line beyond it, a circular
 * thumb and an optional label holding text plus the formatted value. Its visual children exist
 * only between doStageAdded and doStageRemoved, so value and label changes made off stage are
 * stored without layout or signals. Motion events drive dragging: a press sets the value from the
 * pressed x and starts the drag, later moves shift the value relative to that start, and a release
 * ends it. Padding changes schedule validation, which lays the parts out again and recomputes the
 * height.
 */
package app.ui.widgets

import app.controls.UiControl
import app.font.TextField
import app.text.PixiTextField
import app.font.TextStyle
import rs.lib.mp.pixi.Point
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.RsEvent

open class Slider : UiControl() {
    private lateinit var valueLine: DisplayTile
    private lateinit var outsideLine: DisplayTile
    private lateinit var thumb: CircleShape
    private var fontStyle: TextStyle? = null
    private var label: TextField? = null
    private var minValue = 0f
    private var maxValue = 1f
    private var dragStartPoint: Point? = null
    private var dragStartValue = 0f
    private var valueFormatter: ValueFormatter? = null
    /**
     * Holds DRAG_STATE_IDLE or DRAG_STATE_DRAGGING; it can be changed only from inside the class.
     */
    var dragState = DRAG_STATE_IDLE
        private set
    private var showValue = true
    private var text: String? = null
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var leftPadding = 0f
    private var rightPadding = 0f

    var value = 0f
        set(newValue) {
            // NaN is logged and ignored; other values are clamped, so with range 0..1 a value of
            // 1.5 is stored as 1.
            if (field == newValue) {
                return
            }
            if (newValue.isNaN()) {
                severe("RsSlider.setValue(), value is Float.NaN")
            }
            else {
                field = newValue
                if (newValue < minValue) {
                    field = minValue
                }
                if (newValue > maxValue) {
                    field = maxValue
                }
                // Off stage the value is stored, but no layout runs and onValueChanged does not
                // fire.
                if (this.stage == null) {
                    return
                }
                this.layoutThumb()
                this.refreshLabel()
                this.onValueChanged.dispatch(this)
            }
        }

    init {
        setSize(200f, 20f)
        isInteractive = true
        color = 0xeeeeee
    }

    val trackWidth: Float
        get() = getWidth() - (leftPadding + rightPadding)

    private val motionListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val event = value as RsEvent
            if (!isEnabled) {
                return
            }
            // Press and release events are consumed; events flagged isDoubleClick go to onDrag
            // without being consumed.
            if (event.isPress) {
                event.consumed = true
                onPress(event)
            }
            else {
                if (event.isDoubleClick) {
                    onDrag(event)
                }
                else {
                    if (event.isRelease) {
                        event.consumed = true
                        onRelease(event)
                    }
                }
            }
        }
    }

    private fun onPress(event: RsEvent) {
        this.dragState = DRAG_STATE_DRAGGING
        val point = Point(event.x, event.y)
        this.dragStartPoint = point
        // Converts in place, and since dragStartPoint is this same object, the stored start point
        // is in local coordinates.
        this.globalToLocal(point, point)
        // Example: width 200 with padding 10 on each side and a local x of 100 gives fraction 0.5,
        // i.e. the middle of the range.
        val fraction = (point.values()[0] - leftPadding) / (getWidth() - leftPadding - rightPadding)
        this.dragStartValue = minValue + fraction * (maxValue - minValue)
        // Goes through the clamping setter, while dragStartValue keeps the unclamped value as the
        // base for moves.
        this.value = dragStartValue
        this.onDragStart.dispatch(this)
    }

    private fun onRelease(event: RsEvent) {
        // A release without a preceding press is ignored.
        if (this.dragState != DRAG_STATE_DRAGGING) {
            return
        }
        this.dragState = DRAG_STATE_IDLE
        this.onDragEnd.dispatch(this)
    }

    private fun onDrag(event: RsEvent) {
        if (this.dragState == DRAG_STATE_DRAGGING) this.moveThumb(event)
    }

    /**
     * Reused on every move to avoid allocating a point each time.
     */
    private val dragPoint = Point()

    private fun moveThumb(event: RsEvent) {
        val point = this.dragPoint
        point.values()[0] = event.x
        point.values()[1] = event.y
        this.globalToLocal(point, point)
        val startPoint = dragStartPoint ?: throw IllegalStateException("Required value was null.")
        // Horizontal distance from the press point, as a fraction of the track
        val offset = (dragPoint.values()[0] - leftPadding) - (startPoint.values()[0] - leftPadding)
        val fraction = offset / (getWidth() - leftPadding - rightPadding)
        // Measured from the start value rather than the current value, so the steps of a drag do
        // not pile up.
        this.value = this.dragStartValue + fraction * (this.maxValue - this.minValue)
    }

    private fun updateLabel(text: String?) {
        val fontStyle = fontStyle
        // With no font style the label is never created.
        if (fontStyle == null) {
            severe("fontStyle missing, label text skipped, text=${text}")
            return
        }
        var label: TextField? = this.label
        if (label == null) {
            label = PixiTextField(fontStyle)
            addChild(label)
            this.label = label
        }
        label.text = text ?: ""
        this.scheduleValidation()
    }

    private fun layoutThumb() {
        val scale = requireStage().colorScheme.getScale()
        // The track sits 8 scaled units below the top padding.
        val top = topPadding + 8 * scale

        val fraction = (value - minValue) / (maxValue - minValue)
        // Example: value 0.25 in range 0..1, track 180 and left padding 10 put the thumb at x 55.
        thumb.x = leftPadding + trackWidth * fraction
        thumb.y = top + valueLine.getHeight() / 2

        valueLine.x = leftPadding
        valueLine.setWidth(trackWidth * fraction)
        valueLine.y = top

        // The faded line begins where the thumb is and runs to the right end of the track.
        val outsideX = leftPadding + trackWidth * fraction
        outsideLine.x = outsideX
        outsideLine.setWidth(leftPadding + trackWidth - outsideX)
        outsideLine.y = top
    }

    private fun refreshLabel() {
        val formatted = valueFormatter?.format(value)
        var labelText = text ?: ""
        // The label reads as the text followed by the formatted value; with showValue off, only
        // the text is shown.
        if (showValue) {
            // formatted is null without a formatter; nothing is appended then.
            labelText += formatted ?: ""
        }

        if (this.stage == null) {
            return
        }
        this.updateLabel(labelText)
    }

    private fun updateThumbAlpha() {
        thumb.alpha = if (this.isEnabled) 1f else 0.5f
    }

    public override fun doStageAdded() {
        super.doStageAdded()
        val uiScale = requireStage().colorScheme.getScale()
        // Width 4 is only a start value; layoutThumb sets the real widths, and the thickness
        // follows the color scheme's scale.
        val valueLine = DisplayTile()
        valueLine.setSize(4f, 2 * uiScale)
        this.valueLine = valueLine
        addChild(valueLine)

        val outsideLine = DisplayTile()
        outsideLine.setSize(4f, 2 * uiScale)
        outsideLine.alpha = 0.4f
        this.outsideLine = outsideLine
        addChild(outsideLine)

        val thumb = CircleShape()
        this.thumb = thumb
        this.updateThumbAlpha()
        thumb.setRadius(6 * uiScale)
        addChild(thumb)

        // Children now exist, so the label and layout skipped while off stage are brought up to
        // date.
        this.refreshLabel()
        this.layoutThumb()
        this.getOnMotion().add(this.motionListener)
    }

    public override fun doStageRemoved() {
        // Each child is removed only if still attached; the motion listener is removed too, so no
        // drag runs off stage.
        if (this.valueLine.parent != null) {
            removeChild(this.valueLine)
        }
        if (this.outsideLine.parent != null) {
            removeChild(this.outsideLine)
        }
        if (this.thumb.parent != null) {
            removeChild(this.thumb)
        }
        this.getOnMotion().remove(this.motionListener)
        super.doStageRemoved()
    }

    fun setFontStyle(style: TextStyle?) {
        fontStyle = style
    }

    fun setText(text: String?) {
        if (this.text == text) {
            return
        }
        this.text = text
        this.refreshLabel()
    }

    fun setMaxValue(value: Float) {
        // Only stores the bound: the current value is neither clamped again nor laid out until a
        // later change or validation.
        this.maxValue = value
    }

    fun setMinValue(value: Float) {
        this.minValue = value
    }

    fun setBottomPadding(padding: Float) {
        if (bottomPadding == padding) {
            return
        }
        bottomPadding = padding
        this.scheduleValidation()
    }

    fun setLeftPadding(padding: Float) {
        if (leftPadding == padding) {
            return
        }
        leftPadding = padding
        this.scheduleValidation()
    }

    override fun onValidate() {
        val uiScale = requireStage().colorScheme.getScale()
        this.layoutThumb()
        label?.let {
            it.x = this.leftPadding
            it.y = this.valueLine.y + valueLine.getHeight() + 8 * uiScale
        }

        // Height runs to the bottom of the line plus the label height (16 scaled units when there
        // is no label) plus the bottom padding.
        var height = valueLine.y + valueLine.getHeight()
        height = height + (label?.getHeight() ?: (16 * uiScale)) + bottomPadding

        this.setHeight(height)
    }

    fun setRightPadding(padding: Float) {
        if (rightPadding == padding) {
            return
        }
        rightPadding = padding
        this.scheduleValidation()
    }

    fun setTopPadding(padding: Float) {
        if (topPadding == padding) {
            return
        }
        topPadding = padding
        this.scheduleValidation()
    }

    fun setShowValue(show: Boolean) {
        // Takes effect at the next refreshLabel.
        this.showValue = show
    }

    override var isEnabled: Boolean get() = super.isEnabled; set(enabled) {
        if (super.isEnabled == enabled) {
            return
        }
        super.isEnabled = enabled
        // The thumb exists only on stage, so its alpha is updated only then.
        if (this.stage != null) this.updateThumbAlpha()
        this.scheduleValidation()
    }

    fun setValueFormatter(formatter: ValueFormatter?) {
        this.valueFormatter = formatter
        this.refreshLabel()
    }

    /**
     * Each of these signals dispatches the slider itself.
     */
    val onValueChanged = Signal<Any?>()
    val onDragStart = Signal<Any?>()
    val onDragEnd = Signal<Any?>()

    /**
     * Turns the current value into the text appended to the label.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    companion object {
        const val DRAG_STATE_IDLE = 1
        const val DRAG_STATE_DRAGGING = 2
    }
}
