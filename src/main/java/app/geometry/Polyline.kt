/*
 * Tests whether a point lies above a piecewise-linear curve: for each segment whose x range
 * contains the point, it compares the point's y with the y interpolated on that segment.
 */
package app.geometry

import rs.lib.mp.pixi.Point

class Polyline(private val points: Array<Point>) {

    fun isAboveLine(target: Point): Boolean {
        val length = points.size

        var previousPoint: Point? = null
        for (i in 0..<length) {
            val point = points[i]

            // A segment counts only when the target x lies within its endpoints' x range, ends
            // included, taking the earlier point as the left end. For example, with segment
            // (0,0)-(10,10) and target (5,7), the interpolated y is 5, and 7 > 5 returns true.
            if (previousPoint != null && target.coords[0] >= previousPoint.coords[0] && target.coords[0] <= point.coords[0]) {

                val y =
                    previousPoint.coords[1] + ((target.coords[0] - previousPoint.coords[0]) * (point.coords[1] - previousPoint.coords[1]) / (point.coords[0] - previousPoint.coords[0]))

                if (target.coords[1] > y) {
                    return true
                }
            }

            previousPoint = point
        }

        return false

    }

}
