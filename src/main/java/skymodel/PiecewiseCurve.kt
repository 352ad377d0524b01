package skymodel

/**
 * A curve through control points (x0, y0, x1, y1, ... with rising x), straight between them and
 * flat beyond the ends.
 */
open class PiecewiseCurve(private vararg val points: Float) {
    fun evaluate(x: Float): Float {
        if (x <= points[0]) return points[1]
        var i = 2
        while (i < points.size) {
            if (x <= points[i]) {
                val x0 = points[i - 2]
                val y0 = points[i - 1]
                // Linear between neighbours: AlphaCurve at 10° gives 1 + 10/20 · (0.6 − 1) = 0.8.
                return y0 + (x - x0) / (points[i] - x0) * (points[i + 1] - y0)
            }
            i += 2
        }
        return points[points.size - 1]
    }
}
