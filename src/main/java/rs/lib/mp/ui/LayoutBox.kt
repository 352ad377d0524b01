package rs.lib.mp.ui

import app.controls.UiControl
import ra.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sizeable

/**
 * A control that lays its visible children out in a row by its layout and takes the row's size.
 * With direction 2 the row ends at x 0 (it grows to the left).
 */
open class LayoutBox(val layout: HorizontalLayout) : UiControl() {
    override fun doLayout() {
        // Hidden children take no place and no gap.
        val items = children.filter { it.isVisible }
        // Children that are not Sizeable count as 0 by 0.
        fun w(o: DisplayObject) = (o as? Sizeable)?.width ?: 0f
        fun h(o: DisplayObject) = (o as? Sizeable)?.height ?: 0f
        val rowHeight = items.maxOfOrNull { h(it) } ?: 0f
        var x = 0f
        for (o in if (layout.direction == 2) items.reversed() else items) {
            // Child controls are validated first, so their size is final before it is read.
            if (o is UiControl) o.validate()
            // With direction 2, children go from the last backwards, each ending where the
            // previous began: widths 10 and 20 with gap 5 give x -20 and -35.
            o.x = if (layout.direction == 2) x - w(o) else x
            o.y = (rowHeight - h(o)) / 2
            x += (if (layout.direction == 2) -1 else 1) * (w(o) + layout.gap)
        }
        val rowWidth = items.sumOf { w(it).toDouble() }.toFloat() + layout.gap * maxOf(0, items.size - 1)
        applySize(rowWidth, rowHeight, false)
    }
}
