package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point

/**
 * A landscape view's zoom (scale, 1 = fitted) and pan (content offset in px from where the
 * manifest's pivot is at the view's centre).
 */
class LandscapeTransform {
    var scale = 1f
    val pan = Point()

    fun copy(): LandscapeTransform {
        val result = LandscapeTransform()
        result.scale = scale
        // copyFrom fills the copy's own point, so panning one transform leaves the other's pan as
        // it was.
        result.pan.copyFrom(pan)
        return result
    }
}
