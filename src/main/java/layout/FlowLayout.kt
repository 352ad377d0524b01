package layout

import app.controls.UiControl
import d8.LayoutSettings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sizeable

/**
 * How a flow container (rs.lib.mp.ui.RsFlowContainer) places its children; returns the size they
 * take. Hidden children keep their place (a row of tiles hides those scrolled out of view).
 */
abstract class FlowLayout {
    abstract fun arrange(items: List<DisplayObject>): FloatArray

    /**
     * Children that are not Sizeable count as 0 by 0.
     */
    protected fun w(o: DisplayObject) = (o as? Sizeable)?.width ?: 0f

    protected fun h(o: DisplayObject) = (o as? Sizeable)?.height ?: 0f

    /**
     * Validated before any size is read, so sizes are current.
     */
    protected fun validated(items: List<DisplayObject>) = items.onEach { (it as? UiControl)?.validate() }
}

/**
 * One row (horizontal, the default) or column of children, gap apart, from (left, top). Align 2
 * centres each child across the line. A row runs leftward from x 0 in right-to-left locales.
 */
class TileLayoutParams : FlowLayout() {
    var horizontal = true
    private var gap = 0f
    private var left = 0f
    private var top = 0f
    private var align = 0

    fun setGap(value: Float) {
        gap = value
    }

    fun setSpacing(value: Float) = setGap(value)

    fun setLeft(value: Float) {
        left = value
    }

    fun setTop(value: Float) {
        top = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    override fun arrange(items: List<DisplayObject>): FloatArray {
        // Hidden items are placed too and keep their slot.
        val shown = validated(items)
        // The tallest child in a row, the widest in a column; 0 with no children.
        val across = shown.maxOfOrNull { if (horizontal) h(it) else w(it) } ?: 0f
        // Only rows mirror; columns ignore right-to-left.
        val rtl = horizontal && LayoutSettings.isRtl
        var pos = if (horizontal) left else top
        for (o in shown) {
            val along = if (horizontal) w(o) else h(o)
            val cross = if (align == 2) (across - if (horizontal) h(o) else w(o)) / 2 else 0f
            if (horizontal) {
                // Mirrored about x 0: a 50-wide child at pos 10 gets x -60, its right edge at -10.
                o.x = if (rtl) -(pos + along) else pos
                o.y = top + cross
            } else {
                o.x = left + cross
                o.y = pos
            }
            pos += along + gap
        }
        // The last gap is taken back: widths 30 and 40, gap 5, left 0 give 75. The length includes
        // left or top.
        val length = pos - (if (shown.isEmpty()) 0f else gap)
        return if (horizontal) floatArrayOf(length, top + across) else floatArrayOf(left + across, length)
    }
}

/**
 * Children in columns of at most maxRows, at most maxColumns columns; align 2 centres each child
 * in its column.
 */
class VerticalLayout : FlowLayout() {
    private var maxRows = Int.MAX_VALUE
    private var maxColumns = Int.MAX_VALUE
    private var align = 0

    fun setMaxRows(value: Int) {
        maxRows = value
    }

    fun setMaxColumns(value: Int) {
        maxColumns = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    override fun arrange(items: List<DisplayObject>): FloatArray {
        // Fills each column top to bottom; maxRows must be positive or chunked throws, and items
        // past maxRows times maxColumns keep their old place.
        val columns = validated(items).chunked(maxRows).take(maxColumns)
        var x = 0f
        var height = 0f
        for (column in columns) {
            // chunked makes no empty column, so maxOf cannot throw.
            val columnWidth = column.maxOf { w(it) }
            var y = 0f
            for (o in column) {
                o.x = x + if (align == 2) (columnWidth - w(o)) / 2 else 0f
                o.y = y
                // No gap between rows or between columns.
                y += h(o)
            }
            x += columnWidth
            height = maxOf(height, y)
        }
        return floatArrayOf(x, height)
    }
}

/**
 * A column of the visible children, gap apart (a negative gap overlaps them); alignment 2 centres
 * each child across the column, others keep it at x 0.
 */
class FlowLayoutParams : FlowLayout() {
    private var gap = 0f
    private var alignment = 0

    fun setGap(value: Float) {
        gap = value
    }

    fun setAlignment(value: Int) {
        alignment = value
    }

    override fun arrange(items: List<DisplayObject>): FloatArray {
        // Invisible children are skipped and keep their old position.
        val shown = validated(items.filter { it.isVisible })
        val width = shown.maxOfOrNull { w(it) } ?: 0f
        var y = 0f
        for (o in shown) {
            o.x = if (alignment == 2) (width - w(o)) / 2 else 0f
            o.y = y
            y += h(o) + gap
        }
        // The trailing gap is dropped: heights 20 and 30 with gap 4 give 54.
        return floatArrayOf(width, if (shown.isEmpty()) 0f else y - gap)
    }
}
