package landscape.views

import app.geometry.Landscape
import app.geometry.LandscapeView
import app.sky.ClassicSkyActor
import sky.celestial.SkyGlowBox
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The view of one manifest view: the sky under the landscape's picture, sized by the manifest's
 * landscape-orientation size when it has one.
 */
class ViewItem(landscape: Landscape, viewInfo: LandscapeViewInfo) : LandscapeView(landscape, viewInfo) {
    override fun doBuild() {
        // Orientation 2 is the landscape one; without it, or with a NaN width, the default size
        // stays.
        val size = info.owner.manifest.getOrientationInfo(2)?.undisclosedSize
        // toInt truncates: 1999.7 gives 1999.
        if (size != null && !size.x.isNaN()) setLandscapeSize(size.x.toInt(), size.y.toInt())
        val sky = ClassicSkyActor()
        classicSky = sky
        add(sky)
    }

    /**
     * The sun's glow, in the view's content over the sky once they exist (GlowView works in the
     * content's coordinates).
     */
    override fun onUpdate() {
        // Added once, on the first update that finds none, so it comes after the sky built in
        // doBuild.
        if (children.none { it is SkyGlowBox }) add(SkyGlowBox())
    }
}
