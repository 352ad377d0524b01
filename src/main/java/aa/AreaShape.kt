package aa

import rs.lib.mp.pixi.Rectangle

/**
 * A polygon outline (x0, y0, x1, y1, ...) of an area of a landscape.
 */
class AreaShape(private val points: FloatArray) {
    fun getBounds(): Rectangle? {
        // Fewer than three points enclose no area, so there are no bounds.
        if (points.size < 6) return null
        val xs = points.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = points.filterIndexed { i, _ -> i % 2 == 1 }
        return Rectangle(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
    }

    /**
     * Even-odd rule: whether (x, y) is inside the outline.
     */
    fun contains(x: Float, y: Float): Boolean {
        var inside = false
        val n = points.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val xi = points[2 * i]
            val yi = points[2 * i + 1]
            val xj = points[2 * j]
            val yj = points[2 * j + 1]
            // An edge counts when it straddles the line through y; then yi != yj, so the division
            // is never by zero. A crossing right of x flips inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }
}
