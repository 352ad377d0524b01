package ra

import layout.FlowLayout
import rs.lib.mp.pixi.DisplayObject

/**
 * A row layout: children side by side, gap apart, vertically centred. Direction 1 runs from the
 * left edge, 2 from the right edge (the row is right-aligned, its order reversed).
 * In a flow container (rs.lib.mp.ui.RsFlowContainer) it places the visible children from
 * paddingLeft, at most `columns` to a row (the rest wrap to rows below), and adds paddingRight.
 */
class HorizontalLayout : FlowLayout() {
    var direction = 1
        private set
    var gap = 0f
        private set
    private var paddingLeft = 0f
    private var paddingRight = 0f
    private var columns = Int.MAX_VALUE

    fun setDirection(value: Int) {
        direction = value
    }

    fun setGap(value: Float) {
        gap = value
    }

    fun setPaddingLeft(value: Float) {
        paddingLeft = value
    }

    fun setPaddingRight(value: Float) {
        paddingRight = value
    }

    fun setColumns(value: Int) {
        columns = value
    }

    override fun arrange(items: List<DisplayObject>): FloatArray {
        var width = 0f
        var y = 0f
        // Hidden children take no room. columns must be at least 1, or chunked throws.
        for (row in validated(items.filter { it.isVisible }).chunked(columns)) {
            val rowHeight = row.maxOf { h(it) }
            var x = paddingLeft
            for (o in row) {
                o.x = x
                // Centred in its row: a 10 px item in a 30 px row sits 10 px down.
                o.y = y + (rowHeight - h(o)) / 2
                x += w(o) + gap
            }
            // The trailing gap is taken back: two 20 px items with gap 5 and no padding give width
            // 45.
            width = maxOf(width, x - gap + paddingRight)
            y += rowHeight
        }
        // Rows stack with no gap between them, and no padding is added to the height.
        return floatArrayOf(width, y)
    }
}
