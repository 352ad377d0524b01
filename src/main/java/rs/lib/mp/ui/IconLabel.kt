package rs.lib.mp.ui

import app.font.TextField
import ra.HorizontalLayout
import rs.lib.mp.pixi.RegionImage

/**
 * An icon and a label in one row.
 */
class IconLabel(val icon: RegionImage, val label: TextField) : LayoutBox(HorizontalLayout()) {
    init {
        addChild(icon)
        addChild(label)
    }

    /**
     * The layout is invalidated so the new gap applies at the next validation.
     */
    fun setGap(value: Float) {
        layout.setGap(value)
        invalidateLayout()
    }
}
