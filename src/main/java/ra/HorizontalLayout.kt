package ra

/**
 * A row layout: children side by side, gap apart, vertically centred. Direction 1 runs from the
 * left edge, 2 from the right edge (the row is right-aligned, its order reversed).
 */
class HorizontalLayout {
    var direction = 1
        private set
    var gap = 0f
        private set

    fun setDirection(value: Int) {
        direction = value
    }

    fun setGap(value: Float) {
        gap = value
    }
}
