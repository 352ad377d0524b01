/*
 * Pairs a life-indicator ball image with its rotation rate per millisecond.
 */
package football

import rs.lib.mp.pixi.RegionImage

class SpinningBall {
    lateinit var image: RegionImage
    var speed  = 0.001f
}
