package app.curve

class CurvePoint(@JvmField val x: Float, @JvmField val y: Float)

/**
 * A piecewise linear function through points sorted by x; beyond the ends it keeps the end values.
 */
class Curve(private val points: Array<CurvePoint>) {
    fun evaluate(x: Float): Float {
        // points must not be empty. When two points share an x, the division below is never
        // reached for them.
        if (x <= points[0].x) return points[0].y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                // For example, (0, 0) and (10, 100) at x 4 give 40.
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points[points.size - 1].y
    }
}
